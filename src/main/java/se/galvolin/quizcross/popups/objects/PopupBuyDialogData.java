/*
 * Popup dialog data that also carries two prices as display strings, one for the store and one in
 * stars. The parent constructors resolve the popup definition from the ID and store the listener.
 */
package se.galvolin.quizcross.popups.objects;

import se.galvolin.quizcross.popups.IPopupListener;

public class PopupBuyDialogData extends PopupDialogData
{
    String storePrice;
    String starPrice;
    public PopupBuyDialogData(int popupID, String storePrice, String starPrice, IPopupListener listener)
    {
        super(popupID, listener);

        this.storePrice = storePrice;
        this.starPrice = starPrice;
    }

    public String getStorePrice() {
        return storePrice;
    }

    public void setStorePrice(String storePrice) {
        this.storePrice = storePrice;
    }

    public String getStarPrice() {
        return starPrice;
    }

    public void setStarPrice(String starPrice) {
        this.starPrice = starPrice;
    }
}
