/*
 * Entry activity whose behavior comes entirely from Capacitor's BridgeActivity, adding nothing.
 */
package city.waffle.user;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
