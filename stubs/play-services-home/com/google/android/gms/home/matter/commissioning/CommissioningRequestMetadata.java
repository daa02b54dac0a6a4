/*
 * Stand-in for Google Play services' Matter CommissioningRequestMetadata (play-services-home is
 * not served): what the app's CommissioningService is told about the device to commission.
 */
package com.google.android.gms.home.matter.commissioning;

import java.net.InetAddress;

public final class CommissioningRequestMetadata {

    private final long passcode;
    private final DeviceDescriptor deviceDescriptor;
    private final NetworkLocation networkLocation;

    public CommissioningRequestMetadata(long passcode, DeviceDescriptor deviceDescriptor, NetworkLocation networkLocation) {
        this.passcode = passcode;
        this.deviceDescriptor = deviceDescriptor;
        this.networkLocation = networkLocation;
    }

    public long getPasscode() { return passcode; }

    public DeviceDescriptor getDeviceDescriptor() { return deviceDescriptor; }

    public NetworkLocation getNetworkLocation() { return networkLocation; }

    public static final class DeviceDescriptor {
        private final int vendorId;
        private final int productId;

        public DeviceDescriptor(int vendorId, int productId) {
            this.vendorId = vendorId;
            this.productId = productId;
        }

        public int getVendorId() { return vendorId; }

        public int getProductId() { return productId; }
    }

    public static final class NetworkLocation {
        private final InetAddress ipAddress;
        private final int port;

        public NetworkLocation(InetAddress ipAddress, int port) {
            this.ipAddress = ipAddress;
            this.port = port;
        }

        public String getFormattedIpAddress() { return ipAddress.getHostAddress(); }

        public int getPort() { return port; }
    }
}
