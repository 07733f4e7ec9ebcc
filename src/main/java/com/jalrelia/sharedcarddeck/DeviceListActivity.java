/*
 * Lets the user pick a phone: bonded devices are listed at once, those a scan finds are added as
 * the receiver hears of them, and a tap returns the row's address with RESULT_OK. mAddresses runs
 * parallel to the adapter's rows, which is how a tapped position maps back to an address.
 */
package com.jalrelia.sharedcarddeck;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired phones and, after a scan, the phones found; picking one returns its address
 * under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends AppCompatActivity {

    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevicesAdapter;
    // The address of each row of the list, in the same order
    private final List<String> mAddresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle(R.string.select_device);

        // Back returns without a device
        setResult(Activity.RESULT_CANCELED);

        mDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView lstDevices = findViewById(R.id.lstDevices);
        lstDevices.setAdapter(mDevicesAdapter);
        lstDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A running scan is stopped before the chosen address goes back.
                mBtAdapter.cancelDiscovery();

                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        final Button btnScan = findViewById(R.id.btnScan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until the receiver hears ACTION_DISCOVERY_FINISHED.
                btnScan.setEnabled(false);
                setTitle(R.string.scanning);
                // A scan that is already running is cancelled and started afresh.
                if (mBtAdapter.isDiscovering())
                    mBtAdapter.cancelDiscovery();
                mBtAdapter.startDiscovery();
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before the bonded devices are listed, and unregistered in onDestroy.
        registerReceiver(mReceiver, filter);

        // The listeners above use mBtAdapter only on a later click or broadcast, so setting it
        // here, after they are built, is enough.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null)
            mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    private void addDevice(BluetoothDevice device) {
        // A bonded device that a scan finds again keeps its single row, so the rows and mAddresses
        // stay the same length: with two rows, a third new address sits at index 2 in both.
        if (mAddresses.contains(device.getAddress()))
            return;
        mAddresses.add(device.getAddress());
        mDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // The found device comes as the EXTRA_DEVICE parcelable of the broadcast.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                addDevice(device);
            } else {
                // Discovery finished
                setTitle(R.string.select_device);
                // Re-enables the scan button that its click disabled.
                findViewById(R.id.btnScan).setEnabled(true);
            }
        }
    };
}
