/*
 * Turns a one-byte code from the bridge into a connect strategy and installs it on the LE
 * discovery agent singleton. It also adjusts settings on whichever strategy that agent currently
 * holds. The threshold and name setters act only on the installed strategy. They take effect only
 * after applyConnectStrategy has installed a matching type; otherwise they do nothing.
 */
package com.valvitra.unity;

import com.valvitra.common.DLog;
import com.valvitra.le.DiscoveryAgentLE;
import com.valvitra.le.connectstrategy.ConnectByNameStrategy;
import com.valvitra.le.connectstrategy.ConnectStrategy;
import com.valvitra.le.connectstrategy.NoConnectStrategy;
import com.valvitra.le.connectstrategy.ProximityAndIfOneConnectStrategy;
import com.valvitra.le.connectstrategy.ProximityConnectStrategy;

class ConnectStrategyConfig {

    /**
     * Codes 0 to 3 are the bytes callers pass in; the enum is used only to compare against them.
     */
    private enum ConnectStrategyType {
        NONE(0),
        PROXIMITY(1),
        PROXIMITYANDIFONE(2),
        NAME(3);

        private byte code;

        ConnectStrategyType(int code) {
            this.code = (byte)code;
        }

        public byte getValue() {
            return code;
        }
    }

    /**
     * An unrecognised code produces no strategy, so the agent keeps whatever strategy it already
     * had.
     */
    public static void applyConnectStrategy(byte connectStrategyType){
        ConnectStrategy connectStrategy = createConnectStrategy(connectStrategyType);
        if (null != connectStrategy) {
            DLog.v("Setting connect strategy to: "+connectStrategy);
            DiscoveryAgentLE.getInstance().setConnectStrategy(connectStrategy);
        }
    }


    /**
     * Each enum value's byte is compared in turn, and the first match decides the concrete
     * strategy class.
     */
    private static ConnectStrategy createConnectStrategy(byte connectStrategyType) {
        ConnectStrategy connectStrategy = null;

        // Any byte other than the four strategy codes is logged and yields null.
        if (connectStrategyType == ConnectStrategyType.NONE.getValue()) {
            connectStrategy = new NoConnectStrategy();
        } else if (connectStrategyType == ConnectStrategyType.PROXIMITY.getValue()) {
            connectStrategy = new ProximityConnectStrategy();
        } else if (connectStrategyType == ConnectStrategyType.PROXIMITYANDIFONE.getValue()) {
            connectStrategy = new ProximityAndIfOneConnectStrategy();
        } else if (connectStrategyType == ConnectStrategyType.NAME.getValue()) {
            connectStrategy = new ConnectByNameStrategy();
        } else {
            DLog.e("Invalid identifier %d for getting connection strategy", connectStrategyType);
        }

        return connectStrategy;
    }

    /**
     * Only the two proximity-based strategies accept a threshold; any other installed strategy
     * ignores the call.
     */
    public static void setSignalStrengthThreshold(float threshold) {
        ConnectStrategy connectStrategy = DiscoveryAgentLE.getInstance().getConnectStrategy();
        if (connectStrategy instanceof ProximityConnectStrategy) {
            ((ProximityConnectStrategy)connectStrategy).setSignalStrengthThreshold(threshold);
        } else if (connectStrategy instanceof ProximityAndIfOneConnectStrategy) {
            ((ProximityAndIfOneConnectStrategy)connectStrategy).setSignalStrengthThreshold(threshold);
        }
    }

    /**
     * Applies only when the by-name strategy is installed, and a null name is ignored.
     */
    public static void setConnectName(String name) {
        ConnectStrategy connectStrategy = DiscoveryAgentLE.getInstance().getConnectStrategy();
        if (connectStrategy instanceof ConnectByNameStrategy) {
            if (null != name) {
                ((ConnectByNameStrategy)connectStrategy).setName(name);
            }
        }
    }


}
