/*
 * The two purchase outcomes the Google billing code distinguishes.
 */
package com.g5e.pilotbr3.billing.google;

public class Consts {
    public enum PurchaseState {
        PURCHASED,
        CANCELED
    }
}
