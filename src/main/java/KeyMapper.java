public final class KeyMapper {
    public static boolean rawKeys = false;

    public static int mapKey(int keyCode) {
        // With rawKeys set, codes pass through unchanged and the remapping table is skipped.
        if (rawKeys) return keyCode;

        switch (keyCode) {
            case -22: return -7;
            case -21: return -6;
            case -20: return -5;
            case -2:  return -3;
            case -6:  return -2;
            case -5:  return -4;
            default:  return keyCode;
        }
    }
}
