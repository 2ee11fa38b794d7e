/*
 * Shows a coding block on the board, inflated from a layout, with one or two signed values drawn
 * as their magnitude plus a direction arrow, and hands its placement to a BlockMover controller.
 * setSize and setPosition write FrameLayout parameters, and updateCollision reads them back into
 * the shared collision rectangle and moves the controller to the matching row. commitCollision
 * registers that rectangle with the controller, and detaching unregisters it. remove() finds the
 * block's rail in BlockCodingActivity.railBlocks by tag and takes the block out of the static
 * grid, the rail list and the board.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;

import java.util.HashMap;

public class BlockView extends RelativeLayout{

    TextView valueText1, valueText2;
    ImageView arrowImage1, arrowImage2;
    RelativeLayout blockLayout;
    public BlockMover controller;
    /**
     * Stays -1 until getBlockIndex finds a rail whose tag matches this block's tag.
     */
    public int blockIndex = -1;
    Button deleteButton;

    /**
     * A single Rect that is reused and overwritten by updateCollision and onLayout; the same
     * instance is passed to registerBlock and removeBlock and is returned by getCollision.
     */
    protected Rect collisionRect;

    public BlockView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The button starts invisible, so it must be shown elsewhere before it can be tapped; a tap
     * runs remove().
     */
    void createDeleteButton(){
        deleteButton = new Button(getContext());
        deleteButton.setBackgroundResource(R.drawable.btn_delete_project);
        RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.btn_delete),getResources().getDimensionPixelSize(R.dimen.btn_delete));
        deleteButton.setLayoutParams(deleteParams);
        addView(deleteButton);
        deleteButton.setVisibility(INVISIBLE);
        deleteButton.setOnClickListener(new DeleteClickListener());
    }

    protected void init(Context context){
        View.inflate(context, R.layout.view_block, this);
        collisionRect = new Rect();
        blockLayout = (RelativeLayout)findViewById(R.id.lay_block);
        controller = new BlockMover(this);


        arrowImage1 = (ImageView) findViewById(R.id.img_block_1);
        arrowImage2 = (ImageView) findViewById(R.id.img_block_2);
        valueText1 = (TextView) findViewById(R.id.tv_block_1);
        valueText2 = (TextView) findViewById(R.id.tv_block_2);

        valueText1.setTypeface(null, Typeface.NORMAL);
        valueText2.setTypeface(null, Typeface.NORMAL);

        Typeface monoFont = Typeface.createFromAsset(context.getAssets(), "ShareTechMono-Regular.ttf");

        valueText1.setTypeface(monoFont);
        valueText2.setTypeface(monoFont);
        // Until a value is set, the mover's first value defaults to "0".
        controller.firstValue = "0";
    }

    private class DeleteClickListener implements OnClickListener {
        // Remove Block
        @Override
        public void onClick(View v) {
            remove();
        }
    }

    public void remove(){

        setVisibility(View.INVISIBLE);

        BlockCodingActivity.updateWarnFlags("", getTag().toString());

        BlockIconView rail=null;
        int cellKey=-1;
        int indexInRail=-1;

        // Rails are matched to this block by tag, ignoring case. If several rails match, the last
        // one wins, and indexInRail is the index of this exact view in that rail.
        for( int j=0; j< BlockCodingActivity.railBlocks.size();j++){
            BlockIconView candidate = BlockCodingActivity.railBlocks.get(j);
            if(candidate.getTag().toString().equalsIgnoreCase(getTag().toString())) {
                for (int k = 0; k < candidate.blocks.size(); k++) {
                    if (candidate.blocks.get(k).equals(this)) {
                        indexInRail = k;
                    }
                }
                rail=candidate;
            }
        }
        // Precondition: some rail must match this block's tag and hold this view, otherwise rail
        // stays null or indexInRail stays -1 and the next lookups throw.
        HashMap<Integer, Rect> row = BlockMover.blockGrid.get(rail.index);
        // The cell is found by matching the block's left edge to a cell's left edge, for example
        // left 240 with cells {0:0, 1:120, 2:240} gives cellKey 2; if nothing matches, cellKey
        // stays -1 and the remove below finds no entry.
        for (int key: row.keySet()){
            int cellLeft = row.get(key).left;

            if (rail.blocks.get(indexInRail).getLeft() == cellLeft) {
                cellKey = key;
            }
        }
        // The map entry must be removed before the block leaves the rail list, because the lookup
        // above reads the block through blocks.get(indexInRail).
        row.remove(cellKey);
        rail.blocks.remove(indexInRail);
        // removeViewInLayout takes the view off the board without requesting a new layout pass;
        // detaching it also runs onDetachedFromWindow below.
        BlockCodingActivity.boardLayout.removeViewInLayout(this);
    }

    /**
     * If imageId is -1, the current background is kept. An empty value shows no number and no
     * rotation, but it parses only for "lighting" and "cannon" tags; other tags need an integer.
     * For example, "-3" shows 3 with the arrow turned -90 degrees, and "4" shows 4 turned 90.
     */
    void setFirstValue(int imageId, String value){

        ((RelativeLayout)findViewById(R.id.lay_block_info_2)).setVisibility(GONE);
        arrowImage1.setVisibility(INVISIBLE);
        if (imageId != -1) {
            valueText1.setBackgroundResource(imageId);
        }
        String currVal = "";
        if(!value.equals("")) {
            currVal += Math.abs(Integer.parseInt(value));
        }
        valueText1.setText(currVal);
        arrowImage1.setBackgroundResource(R.drawable.img_direct_up_dark);
        int rotation = value.equals("")?0:Integer.parseInt(value) > 0?90:-90;
        arrowImage1.setRotation(rotation);

        // Only the tag prefix before the first "_" is compared. For "lighting" and "cannon" blocks
        // the arrow stays hidden and the mover's first value is left unchanged.
        if(!((String) getTag()).split("_")[0].equals("lighting") && !((String)getTag()).split("_")[0].equals("cannon")) {
            arrowImage1.setVisibility(Integer.parseInt(value)==0?INVISIBLE:VISIBLE);
            controller.firstValue = value;
        }
    }

    /**
     * Both values must parse as integers. A positive value turns its arrow 180 degrees, and zero
     * or a negative value leaves it at 0, so "2","-5" show 2 pointing down and 5 pointing up. A
     * zero hides its arrow.
     */
    void setValues(String value1, String value2){

        RelativeLayout blockLayout2 = (RelativeLayout) findViewById(R.id.lay_block_info_2);
        blockLayout2.setVisibility(VISIBLE);
        arrowImage1.setVisibility(VISIBLE);
        int val1 = Integer.parseInt(value1);
        int val2 = Integer.parseInt(value2);
        arrowImage1.setBackgroundResource(R.drawable.img_direct_up_dark);
        valueText2.setBackgroundResource(android.R.color.transparent);
        valueText1.setText(""+Math.abs(val1));
        arrowImage2.setBackgroundResource(R.drawable.img_direct_up_dark);
        valueText2.setText(""+Math.abs(val2));
        arrowImage1.setRotation(val1>0?180:0);
        arrowImage2.setRotation(val2>0?180:0);
        arrowImage1.setVisibility(val1==0?INVISIBLE:VISIBLE);
        arrowImage2.setVisibility(val2==0?INVISIBLE:VISIBLE);
    }

    /**
     * The margins and the width and height must be pixel sizes, as set by setSize and setPosition;
     * the top margin alone decides the row passed to the controller.
     */
    public Rect updateCollision(){
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)getLayoutParams();

        int row = BlockMover.toRow(flp.topMargin);
        controller.moveToRow(row);
        collisionRect.set(flp.leftMargin, flp.topMargin, flp.leftMargin + flp.width, flp.topMargin + flp.height);
        return collisionRect;
    }

    public void setPosition(int x, int y){
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)getLayoutParams();
        flp.leftMargin = x;
        flp.topMargin = y;
        flp.height = getLayoutParams().height;
        setLayoutParams(flp);

        // The inner layout fills the block but is inset by board_block_margin on every side, so it
        // is twice the margin narrower than the outer width set in setSize.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        this.blockLayout.setLayoutParams(params);
    }

    /**
     * If several rails match, the last one wins; if none match, the previous value is returned, -1
     * at first.
     */
    public int getBlockIndex() {
        for( int j=0; j< BlockCodingActivity.railBlocks.size();j++){
            BlockIconView candidate = BlockCodingActivity.railBlocks.get(j);
            if(candidate.getTag().toString().equalsIgnoreCase(getTag().toString())) {
                blockIndex = candidate.index;
            }
        }
        return blockIndex;
    }

    public Rect getCollision(){
        return collisionRect;
    }

    public void setSize(int width, int height){
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Adding the margin on both sides keeps the inner layout, which setPosition insets by the
        // same margin on every side, exactly width wide. For example, width=100 and margin=4 give width
        // 108.
        flp.width = width + getResources().getDimensionPixelSize(R.dimen.board_block_margin) * 2;
        flp.height = height;
        setLayoutParams(flp);
    }

    public void commitCollision(){
        // Registers whatever collisionRect holds at the time, that is the result of the last
        // updateCollision or onLayout.
        controller.registerBlock(collisionRect);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        controller.removeBlock(collisionRect);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // l, t, r and b are relative to the parent, so after a layout change the rectangle holds
        // the real on-screen box and not the margin-based one.
        if(changed){
            controller.initBounds();
            collisionRect.set(l,t,r,b);
        }
    }
}
