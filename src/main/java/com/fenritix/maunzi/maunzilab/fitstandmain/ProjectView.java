/*
 * Compound view for one project entry. It inflates view_project; shows a thumbnail, title, cube
 * count and time; and switches between a title mode and an edit mode with delete and image-change
 * buttons. Clicks on those buttons and on the editable title go to a ProjectActionListener. The
 * index passed is this view's id minus 110000, so a view with id 110003 reports index 3.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;

public class ProjectView extends LinearLayout {
    ImageView thumbnail;
    TextView titleEdit;
    TextView titleShow;
    TextView cubeCount;
    TextView timeText;
    RelativeLayout editLayout;
    Button deleteButton;
    Button changeImageButton;
    /**
     * Must be set through setListener before any click, since the click handler calls it directly.
     */
    ProjectActionListener listener;



    public interface ProjectActionListener{
        void onDeleteClick(String title, int idx);
        void onTitleEditClick(int idx);
        void onImageChangeClick(int idx);
    }

    public ProjectView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View.inflate(getContext(), R.layout.view_project, this);
        thumbnail = (ImageView) findViewById(R.id.iv_project);
        titleEdit = (TextView) findViewById(R.id.tv_project_title_edit);
        titleShow = (TextView) findViewById(R.id.tv_project_title_show);
        cubeCount = (TextView) findViewById(R.id.tv_project_cube_count);
        timeText = (TextView) findViewById(R.id.tv_project_time);
        // The monospace typeface is loaded from assets for each new view and used only for the
        // count and time.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),"ShareTechMono-Regular.ttf");
        cubeCount.setTypeface(typeface);
        timeText.setTypeface(typeface);

        editLayout = (RelativeLayout) findViewById(R.id.lay_edit);
        deleteButton = (Button) findViewById(R.id.btn_project_del);
        changeImageButton = (Button) findViewById(R.id.btn_project_img_change);
        deleteButton.setOnClickListener(new ProjectClickListener());
        changeImageButton.setOnClickListener(new ProjectClickListener());
        titleEdit.setOnClickListener(new ProjectClickListener());

        ImageView imgProjectNew = (ImageView) findViewById(R.id.img_project_new);
        // The "new" badge starts hidden; setNewImageVisible changes that.
        imgProjectNew.setVisibility(View.INVISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden views' space, so the layout does not shift
     * between modes.
     */
    void showTitleMode(){
        LinearLayout lineLayout = (LinearLayout) findViewById(R.id.view_project_title_line);
        lineLayout.setVisibility(View.INVISIBLE);
        editLayout.setVisibility(View.INVISIBLE);
        titleEdit.setVisibility(View.INVISIBLE);
        titleShow.setVisibility(View.VISIBLE);
    }

    void showEditMode(){
        LinearLayout lineLayout = (LinearLayout) findViewById(R.id.view_project_title_line);
        lineLayout.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.VISIBLE);
        titleEdit.setVisibility(View.VISIBLE);
        titleShow.setVisibility(View.INVISIBLE);
    }

    public void setListener(ProjectActionListener listener) {
        this.listener = listener;
    }

    /**
     * The thumbnail goes in as the background, not as image content. The time gets an "s" suffix,
     * so "12" shows as "12s". The edit controls are hidden, but the two title views keep whatever
     * visibility they had.
     */
    void bindData(int thumbnailResource, String title, String count,String time){
        thumbnail.setBackgroundResource(thumbnailResource);
        titleEdit.setText(title);
        titleShow.setText(title);
        cubeCount.setText(count);
        timeText.setText(time+"s");

        LinearLayout lineLayout = (LinearLayout) findViewById(R.id.view_project_title_line);
        lineLayout.setVisibility(View.INVISIBLE);
        editLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE.
     */
    void setNewImageVisible(int visibility){
        ImageView imgProjectNew = (ImageView) findViewById(R.id.img_project_new);
        imgProjectNew.setVisibility(visibility);
    }

    // 안에서 작동시키는 click listener
    class ProjectClickListener implements OnClickListener{

        @Override
        public void onClick(View v) {
            // Cases match the clicked child's id; the bare getId() calls resolve to the enclosing
            // ProjectView, which supplies the index.
            switch (v.getId()){
                case R.id.btn_project_del:
                    listener.onDeleteClick(titleEdit.getText().toString(), getId()-110000);
                    break;
                case R.id.btn_project_img_change:
                    listener.onImageChangeClick(getId()-110000);
                    break;
                case R.id.tv_project_title_edit:
                    listener.onTitleEditClick(getId()-110000);
                    break;
                default:
                    break;
            }
        }
    }
}
