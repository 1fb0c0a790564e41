// Stand-in for the platform: permission constants.
package kd.bos.permission.constant;

public final class PermApiConst {

    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 1000003L;

    private PermApiConst() {
    }
}
