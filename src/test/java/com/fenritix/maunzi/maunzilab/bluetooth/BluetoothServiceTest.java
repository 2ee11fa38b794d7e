/*
 * Checks BluetoothService under Robolectric: it is declared in the manifest, binding returns its
 * LocalBinder, unbinding closes the BluetoothGatt held in its gatt field and sets the field to
 * null, and its gattCallback turns a connection into a broadcast. Each GATT is made from the
 * shadow adapter's remote device and assigned to the service's field directly.
 */
package com.fenritix.maunzi.maunzilab.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 12: BluetoothService is declared, binds, broadcasts GATT events, closes its GATT on unbind. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    @Test
    public void declaredBindsAndClosesItsGattOnUnbind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, BluetoothService.class);
        // PackageManager.getServiceInfo throws NameNotFoundException for an undeclared component,
        // so the test would fail here before the name is compared.
        assertEquals(BluetoothService.class.getName(), app.getPackageManager().getServiceInfo(component, 0).name);

        Intent intent = new Intent().setComponent(component);
        ServiceController<BluetoothService> controller = Robolectric.buildService(BluetoothService.class, intent).create().bind();
        BluetoothService service = controller.get();
        // onBind is called again directly, only to check the type of binder it returns.
        assertTrue(service.onBind(intent) instanceof BluetoothService.LocalBinder);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .connectGatt(app, false, new BluetoothGattCallback() {});
        // The field is set by hand so that unbind has a GATT to close. The empty callback is
        // enough because only closing is checked.
        service.gatt = gatt;
        assertFalse(shadowOf(gatt).isClosed());

        controller.unbind();
        // After unbind the shadow reports the GATT closed, and the field is cleared.
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.gatt);
    }

    @Test
    public void aConnectionWithItsCallbackBroadcastsItsEvents() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().bind().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Connecting with the service's own gattCallback routes the shadow's connection notice
        // into the service.
        service.gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .connectGatt(app, false, service.gattCallback);

        shadowOf(service.gatt).notifyConnection("00:11:22:33:44:55");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast is sent, and its action is the literal ".ACTION_GATT_CONNECTED",
        // beginning with a dot.
        assertEquals(1, sent.size());
        assertEquals(".ACTION_GATT_CONNECTED", sent.get(0).getAction());
    }
}
