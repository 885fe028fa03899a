/*
 * Single-method callback that receives one value of any type.
 */
package ai.solsavia.code;

public interface ValueCallback {
    void onValue(Object value);
}
