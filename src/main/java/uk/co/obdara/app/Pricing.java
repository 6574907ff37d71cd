/*
 * Computes charges in pence: flat delivery, plus gift wrap only when it is both available and
 * selected.
 */
package uk.co.obdara.app;

public final class Pricing {
    public static final int DELIVERY_PENCE = 200;
    public static final int GIFT_WRAP_PENCE = 50;

    private Pricing() {}

    public static int giftWrapCharge(boolean available, boolean selected) {
        return available && selected ? GIFT_WRAP_PENCE : 0;
    }

    public static int deliveryTotal(boolean giftWrap) {
        // Treats wrap as always available, giving 250 with wrap and 200 without.
        return DELIVERY_PENCE + giftWrapCharge(true, giftWrap);
    }
}
