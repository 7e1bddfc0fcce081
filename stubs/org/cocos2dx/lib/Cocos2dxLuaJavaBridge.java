/*
 * Stand-in for cocos2d-x's Lua bridge (the Lua VM is not here). It logs and keeps what each Lua
 * function handle received, so the host (the example, the tests) can read it.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {
    private static final Map<Integer, String> received = new HashMap<>();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i("Lua", "function " + luaFunctionId + " <- \"" + value + "\"");
        synchronized (received) {
            received.put(luaFunctionId, value);
        }
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        return 0;
    }

    /**
     * What the Lua function received last, or null.
     */
    public static String received(int luaFunctionId) {
        synchronized (received) {
            return received.get(luaFunctionId);
        }
    }
}
