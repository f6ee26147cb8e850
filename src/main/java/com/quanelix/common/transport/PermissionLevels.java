package com.quanelix.common.transport;

/**
 * Permission levels, with the values of BasicContentHandlerInterface (steps of 10, from
 * PERM_HIDDEN at 0 to PERM_DELETE at 80).
 */
public class PermissionLevels {
    public static final Integer PERM_REDACTION = Integer.valueOf(10);
    public static final Integer PERM_PRINT = Integer.valueOf(50);
    public static final Integer PERM_EDIT = Integer.valueOf(70);
    public static final Integer PERM_DELETE = Integer.valueOf(80);

    // in level order: the level of NAMES[i] is i * 10
    private static final String[] NAMES = { "PERM_HIDDEN", "PERM_REDACTION", "PERM_PRINT_WATERMARK",
        "PERM_VIEW_WATERMARK", "PERM_VIEW", "PERM_PRINT", "PERM_CREATE", "PERM_EDIT", "PERM_DELETE" };

    /**
     * The level of a name such as "PERM_DELETE"; an unknown name gets the lowest level, PERM_HIDDEN (0).
     */
    public static int getPermissionLevel(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return i * 10;
            }
        }
        return 0;
    }
}
