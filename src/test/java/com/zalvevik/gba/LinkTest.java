/*
 * Drives EmulatorActivity screens on one generated ROM through the link menu and checks the link's
 * lifecycle. It covers a Wi-Fi host and client joining over loopback and passing key input, a host
 * dropping a peer that sends a malformed handshake, an NFC push carrying the host address, and the
 * Bluetooth device picker. Each screen comes from start(), which attaches a HostSurface and idles
 * the main looper. Checks then poll through await(). Link is one process-wide instance, so
 * tearDown must close its consoles and clear current.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import gba.xl.kdyg.jgs00000.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Two emulator screens in one process, linked over loopback. They share the process's Link, so
 * both run the same game and each side's copy of the other's console is one more console.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    /**
     * Every activity built by start(), kept so tearDown can finish and destroy all of them, the
     * second screen of the two-screen tests included.
     */
    private final List<ActivityController<EmulatorActivity>> controllers = new ArrayList<>();
    /**
     * Generated on the first start() and reused, so both screens of a test load the same file.
     */
    private File rom;

    @After
    public void tearDown() {
        for (ActivityController<EmulatorActivity> controller : controllers) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        // Link is shared by the whole process; without closing its consoles and clearing current,
        // the next test would begin with leftover consoles and its counts of 2 or 4 would be off.
        Link.getInstance().closeAllConsoles();
        Link.getInstance().current = null;
    }

    /**
     * Sets up an EmulatorActivity viewing the ROM and gives its SurfaceView a 480 by 320 surface
     * to draw on; the idle runs callbacks posted during creation before the caller reads Link.
     */
    private EmulatorActivity start() throws Exception {
        if (rom == null) {
            rom = TestRoms.make(new File(Environment.getExternalStorageDirectory(), "roms"), "Game", "AGME");
        }
        ActivityController<EmulatorActivity> controller = Robolectric.buildActivity(EmulatorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))).setup();
        controllers.add(controller);
        new HostSurface(480, 320).attach(controller.get());
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1500 times with 10 ms sleeps, about 15 seconds, idling the main looper before
     * each check so work posted there, such as dismissing dialogs or showing toasts, can run;
     * throws AssertionError if the condition never holds.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The keys of the consoles that are neither side's own game, read from their states.
     */
    private static int peerCopyKeys(Console... own) {
        // ORs the little-endian int at byte 44 of each peer copy's saved state. With two linked
        // screens there are four consoles, own[0], own[1] and one copy of each, so two values are
        // merged. own must hold at least two consoles.
        int keys = 0;
        List consoles = Link.getInstance().getConsoles();
        // Iterates a copy so consoles added or removed during the loop do not disturb it.
        for (Object item : new ArrayList(consoles)) {
            Console console = (Console) item;
            if (console != own[0] && console != own[1]) {
                keys |= ByteBuffer.wrap(console.saveStateToMemory()).order(ByteOrder.LITTLE_ENDIAN).getInt(44);
            }
        }
        return keys;
    }

    /**
     * Opens the link menu and clicks the given row of its list dialog; the tests use 0 to host, 1
     * to join by address and 3 for Bluetooth.
     */
    private static void chooseConnection(EmulatorActivity activity, int item) {
        shadowOf(activity).clickMenuItem(R.id.menu_link);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void wifiLinkRunsInLockstepUntilDisconnected() throws Exception {
        final EmulatorActivity host = start();
        // Read right after start(), current is the console this screen just loaded; kept so
        // peerCopyKeys can skip it.
        final Console hostGame = Link.getInstance().current;
        chooseConnection(host, 0);
        assertNotNull(host.progressDialog);

        final EmulatorActivity client = start();
        final Console clientGame = Link.getInstance().current;
        chooseConnection(client, 1);
        AlertDialog connect = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) connect.findViewById(com.kdssa.sdk.R.layout.tt_activity_ttlandingpage)).setText("127.0.0.1");
        MainActivityTest.pressOk(connect);

        // Connected once neither side shows a progress dialog and Link holds four consoles.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.progressDialog == null && client.progressDialog == null
                        && Link.getInstance().getConsoles().size() == 4;
            }
        });
        // A key pressed on the client must reach the host's copy of the client's console; the wait
        // passes once any peer copy has bit 0x10 set.
        client.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (peerCopyKeys(hostGame, clientGame) & 0x10) != 0;
            }
        });

        // The host ends the link; the client is told and ends its side.
        shadowOf(host).clickMenuItem(R.id.menu_disconnect);
        // Back to two consoles means both sides dropped their peer copies.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Link.getInstance().getConsoles().size() == 2;
            }
        });
        assertEquals(host.getString(R.string.link_lost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPeerHandshakeWithABadHashLengthEndsTheLink() throws Exception {
        final EmulatorActivity host = start();
        chooseConnection(host, 0);
        // Connects a raw socket to the private LINK_PORT, read by reflection, and writes frames by
        // hand.
        Socket peer = new Socket("127.0.0.1", (Integer) ReflectionHelpers.getStaticField(EmulatorActivity.class, "LINK_PORT"));
        try {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            // Each frame opens with a length covering its type short and payload: 6 is the 2-byte
            // type plus the 4-byte version.
            out.writeInt(6);
            out.writeShort(1); // hello, version 5
            out.writeInt(5);
            // 36 is the 2-byte type, 32 bytes of title and the 2-byte hash length.
            out.writeInt(36);
            out.writeShort(2); // handshake: a title, then a hash length below zero
            out.write(new byte[32]);
            out.writeShort(-1);
            out.flush();
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return host.progressDialog == null;
                }
            });
            assertEquals(host.getString(R.string.link_lost), ShadowToast.getTextOfLatestToast());
        } finally {
            peer.close();
        }
    }

    @Test
    public void nfcPushHandsTheHostAddressToThePeer() throws Exception {
        // Both the hardware flag and the system feature are set so the emulator finds an NFC
        // adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // A Wi-Fi connection with the loopback address, set through the hidden setInetAddress,
        // gives the host an address to push.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        ReflectionHelpers.callInstanceMethod(wifi, "setInetAddress",
                ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getLoopbackAddress()));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        final EmulatorActivity host = start();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(host);
        // Asks the registered callback for the message a push would send.
        NdefMessage message = shadowOf(nfc).getNdefPushMessageCallback().createNdefMessage(null);
        Uri address = message.getRecords()[0].toUri();
        assertEquals("gbalink", address.getScheme());
        assertEquals("127.0.0.1", address.getHost());
        // Completing the push puts the host into waiting, asserted by its progress dialog, while
        // serverSocket is still null.
        shadowOf(nfc).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        idle();
        assertNotNull(host.progressDialog);
        assertNull(host.serverSocket);

        final EmulatorActivity client = start();
        // Hands the message to the client as a received NDEF intent; the wait below shows it
        // connects to the address inside.
        client.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message}));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.progressDialog == null && client.progressDialog == null
                        && Link.getInstance().getConsoles().size() == 4;
            }
        });
    }

    @Test
    public void bluetoothPeersArePickedFromTheDeviceList() throws Exception {
        EmulatorActivity activity = start();
        // With Bluetooth off the link entry asks the system to enable it instead of opening the
        // picker.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        chooseConnection(activity, 3);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        chooseConnection(activity, 3);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothDeviceListActivity.class.getName(), pick.getComponent().getClassName());

        // The picker is built from the very intent the emulator started.
        BluetoothDeviceListActivity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class, pick).setup().get();
        ((Button) list.findViewById(com.kdssa.sdk.R.layout.notification_media_cancel_action)).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Friend");
        // A found-device broadcast and then discovery-finished fill the list and set the title.
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(list.getString(R.string.select_device), list.getTitle().toString());

        ListView found = list.findViewById(com.kdssa.sdk.R.layout.notification_media_action);
        TextView row = (TextView) found.getAdapter().getView(0, null, found);
        assertEquals("Friend\n00:11:22:33:44:55", row.getText().toString());
        // Picking the row ends the picker with RESULT_OK and the address under deviceAddressExtra.
        found.performItemClick(row, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("00:11:22:33:44:55", shadowOf(list).getResultIntent()
                .getStringExtra(BluetoothDeviceListActivity.deviceAddressExtra));
    }
}
