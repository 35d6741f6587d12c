/*
 * Exposes a record that is held on the native side. Every getter and setter is a native call
 * against the handle kept in refnum. equals, hashCode and toString read all four fields through
 * those getters and not from any Java state.
 */
package daltevel;

import go.Seq;

import java.util.Arrays;

public final class Device implements Seq.Proxy {
    static {
        Daltevel.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an object that already exists on the native side and registers its handle with Seq for
     * reference tracking.
     */
    Device(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Creates a new native object, takes its handle and registers that handle in the same way.
     */
    public Device() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getName();

    public final native void setName(String v);

    public final native String getIP();

    public final native void setIP(String v);

    public final native long getPort();

    public final native void setPort(long v);

    public final native String getDeviceID();

    public final native void setDeviceID(String v);

    /**
     * Strings are compared null-safely, with two nulls counting as equal, and the port is compared
     * numerically. The first difference returns false, so the later native getters are not called.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Device)) {
            return false;
        }
        Device that = (Device) o;
        String thisName = this.getName();
        String thatName = that.getName();
        if (thisName == null) {
            if (thatName != null) {
                return false;
            }
        } else if (!thisName.equals(thatName)) {
            return false;
        }
        String thisIP = this.getIP();
        String thatIP = that.getIP();
        if (thisIP == null) {
            if (thatIP != null) {
                return false;
            }
        } else if (!thisIP.equals(thatIP)) {
            return false;
        }
        long thisPort = this.getPort();
        long thatPort = that.getPort();
        if (thisPort != thatPort) {
            return false;
        }
        String thisDeviceID = this.getDeviceID();
        String thatDeviceID = that.getDeviceID();
        if (thisDeviceID == null) {
            if (thatDeviceID != null) {
                return false;
            }
        } else if (!thisDeviceID.equals(thatDeviceID)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, with the port boxed, so equal devices
        // get the same hash.
        return java.util.Arrays.hashCode(new Object[] {this.getName(), this.getIP(), this.getPort(), this.getDeviceID()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Device").append("{");
        b.append("Name:").append(getName()).append(",");
        b.append("IP:").append(getIP()).append(",");
        b.append("Port:").append(getPort()).append(",");
        b.append("DeviceID:").append(getDeviceID()).append(",");
        // The comma after DeviceID is kept, so the output always ends in ",}".
        return b.append("}").toString();
    }
}
