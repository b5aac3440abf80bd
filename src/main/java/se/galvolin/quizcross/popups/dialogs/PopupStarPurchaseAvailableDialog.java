/*
 * Shows a star-purchase popup that offers buy buttons for products the user can afford with stars
 * and does not already own, then reports the choice to a PopupHandler when it closes.
 * setDialogData must run before the view is created, because a null dialogData makes the dialog
 * close itself. setupButtons reads the product list from the connector session's "products" custom
 * variable and the user's inventory. It then reveals one button for each of three known product
 * names. A tap stores a result code (0 opponentstats, 1 avatarset1, 2 stats) and dismisses, and
 * onDismiss hands that code with dialogData to the handler.
 */
package se.galvolin.quizcross.popups.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.domains.CommerceDetails;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.Wallet;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.popups.PopupHandler;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.util.Toolkit;

public class PopupStarPurchaseAvailableDialog extends DialogFragment
{
    private PopupDialogData dialogData;
    private PopupHandler handler;

    /**
     * Stays -1 unless a buy button is tapped, so the handler sees -1 when the dialog closes
     * through "buy later", an early dismiss or a back press.
     */
    private int result = -1;

    public PopupStarPurchaseAvailableDialog()
    {
        // Empty constructor required for DialogFragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_star_purchase_available, container);

        // A null dialogData means setDialogData was not called, so the dialog closes at once; the
        // inflated view is still returned because onCreateView must return one.
        if (dialogData == null)
        {
            dismiss();
        }
        else
        {
            setupButtons(view);

            // Set background style
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogTheme);

            // Drop shadow
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.hint_dropshadow);

            // Inject font
            if(getActivity() != null)
                ((BaseFragmentActivity)getActivity()).changeFonts((ViewGroup)view.findViewById(R.id.ll_dialog_root));
        }
        return view;
    }

    /**
     * For each product in the session list, this finds its star price, compares it with
     * CommerceHelper.getStars(), scans the inventory for an item of the same name, and shows and
     * wires the matching button only when the product is affordable and not owned.
     */
    public void setupButtons(View view)
    {
        if(DaVinci.getUser() != null)
        {
            List<User.Item> itemList = DaVinci.getUser().getInventory();
            // The session stores the product list as an untyped custom variable, so it is cast
            // here; a missing entry gives null and leads to the dismiss in the else branch.
            List<CommerceDetails.Product> productList = (List<CommerceDetails.Product>)DaVinci.getConnector().getSession().getCustomVar("products");
            if(productList != null)
            {
                Toolkit.Logd("Commerce2","got productList");
                for(CommerceDetails.Product product : productList)
                {
                    String productName = product.getName();
                    Toolkit.Logd("Commerce2","product name: " + productName);
                    // Stays 0 when the product has no price in STARS, so such a product passes the
                    // affordability check whenever the star balance is zero or more; with several
                    // star prices the last one wins.
                    long starPrice = 0;
                    for(CommerceDetails.Price price : product.getPrices())
                    {
                        if(price.getCurrency() == Wallet.Currency.STARS.getId())
                        {
                            starPrice = price.getAmount();
                        }
                    }
                    Toolkit.Logd("Commerce2","product starPrice: " + starPrice);

                    // Example: with a price of 50 stars, a balance of 50 passes and the product
                    // goes on to the ownership check, while a balance of 49 skips the product.
                    if(starPrice <= CommerceHelper.getStars()) // can buy. check if owned
                    {
                        Toolkit.Logd("Commerce2","can buy");
                        boolean alreadyOwn = false;
                        // Ownership means an inventory item whose name equals the product name
                        // exactly; the loop stops at the first match.
                        for(User.Item item : itemList)
                        {
                            if(item.getName().equals(productName))
                            {
                                alreadyOwn = true;
                                break;
                            }
                        }
                        if(alreadyOwn == false)
                        {
                            Toolkit.Logd("Commerce2","!alreadyOwn");
                            // Only these three product names map to buttons, so any other
                            // affordable, unowned product is skipped without a button.
                            if(productName.equals("opponentstats"))
                            {
                                Toolkit.Logd("Commerce2","opponentstats");
                                RelativeLayout button = (RelativeLayout)view.findViewById(R.id.rl_buy_1);
                                button.setVisibility(View.VISIBLE);
                                TextView buttonText = (TextView)button.findViewById(R.id.tv_star_counter);
                                // The string resource is used as a format template and filled with
                                // the star price, so a price of 50 appears inside the button's
                                // label text.
                                buttonText.setText(String.format(getResources().getString(R.string.stars_unlock_opponent_stats), starPrice));

                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // Code 0 tells the handler that opponent stats were
                                        // chosen; dismiss is only called while a dialog is
                                        // attached, and dismissing triggers onDismiss, which
                                        // reports the code.
                                        result = 0;
                                        if (getDialog() != null)
                                            dismiss();
                                    }
                                });
                            }
                            else if(productName.equals("avatarset1"))
                            {
                                Toolkit.Logd("Commerce2","avatarset1");
                                RelativeLayout button = (RelativeLayout)view.findViewById(R.id.rl_buy_2);
                                button.setVisibility(View.VISIBLE);
                                TextView buttonText = (TextView)button.findViewById(R.id.tv_star_counter);
                                buttonText.setText(String.format(getResources().getString(R.string.stars_unlock_avatars), starPrice));

                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        result = 1;
                                        if (getDialog() != null)
                                            dismiss();
                                    }
                                });
                            }
                            else if(productName.equals("stats"))
                            {
                                Toolkit.Logd("Commerce2","stats");
                                RelativeLayout button = (RelativeLayout)view.findViewById(R.id.rl_buy_3);
                                button.setVisibility(View.VISIBLE);
                                TextView buttonText = (TextView)button.findViewById(R.id.tv_star_counter);
                                buttonText.setText(String.format(getResources().getString(R.string.stars_unlock_stats), starPrice));

                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        result = 2;
                                        if (getDialog() != null)
                                            dismiss();
                                    }
                                });
                            }
                        }
                        else
                            Toolkit.Logd("Commerce2","alreadyOwn");
                    }
                }
            }
            else
            {
                // With no product list there is nothing to offer, so the dialog is closed; the
                // "buy later" button below is still wired.
                dismiss();
            }
            // "Buy later" dismisses without setting result, so the handler receives -1.
            RelativeLayout button = (RelativeLayout)view.findViewById(R.id.rl_buy_later);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
        }
        else
        {
            // With no user there is no inventory to check ownership against, so the dialog closes
            // without showing any buy button.
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal reports here, with the code stored by the last tap or -1, using the
        // handler stored by setDialogData.
        handler.popupDialogDone(dialogData, result);
        super.onDismiss(dialog);
    }

    /**
     * Stores the handler that receives the result and the data whose presence decides whether the
     * view is set up; call it before the dialog is shown.
     */
    public void setDialogData(PopupHandler handler, PopupDialogData data)
    {
        this.handler = handler;
        this.dialogData = data;
    }
}
