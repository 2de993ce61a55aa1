/*
 * Control modes; the active one is printed in the plugin's enable log.
 */
package com.example.aitpscontrol;

public enum ControlMode {
    TPS,
    ALWAYS
}
