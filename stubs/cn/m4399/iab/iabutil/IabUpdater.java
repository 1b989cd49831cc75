// Stand-in for the separate payment module cn.m4399.iab (IabUpdater of cn.m4399.iab.iabutil), which
// is not part of this project. Only the listener the SDK implements.
package cn.m4399.iab.iabutil;

public class IabUpdater {

    public interface UpdateListener {
        void onIabUpdated(IabResult result);
    }
}
