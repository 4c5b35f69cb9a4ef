/*
 * Defines the authorization stages with numeric type codes and turns a user level into a stage in
 * reverse order.
 */
package com.garrilin.mnk.constants;

public enum AuthType {
    shakeHand(1),
    authOne(2),
    authTwo(3),
    authThree(4);

    private final int type;

    AuthType(int type) {
        this.type = type;
    }

    public static AuthType parseUserLevel(int userLevel) {
        // Only levels 1 to 3 map, through type 5 - level: level 1 gives authThree (4) and level 3
        // gives authOne (2); any other level gives authOne.
        if (userLevel < authOne.type - 1 || userLevel > authThree.type - 1) {
            return authOne;
        }
        for (AuthType c : values()) {
            if (c.type == (5 - userLevel)) {
                return c;
            }
        }
        return authOne;
    }

    public int getType() {
        return type;
    }
}
