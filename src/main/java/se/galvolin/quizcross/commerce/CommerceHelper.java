/*
 * Provides star-currency helpers that share state through custom variables of the DaVinci session:
 * the "products" and "awards" lists that readCommerceDetails caches, and a "wallet" that the star
 * methods read and adjust. Every product and price lookup scans the cached products list, matching
 * on name and the QuizCross application id, and returns 0, false or null when that list is absent,
 * so readCommerceDetails has to finish first. buyFeatureWithStars is called on the singleton and
 * reports through its listener, which has to be set beforehand. shouldShowStarPurchaseReached
 * combines cached prices, the wallet, the user's inventory and flags stored in SharedSettings to
 * decide whether to show an affordable-purchase dialog.
 */
package se.galvolin.quizcross.commerce;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.ServerException;
import se.galvolin.davinci.connector.domains.CommerceDetails;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.Wallet;
import se.galvolin.davinci.connector.domains.quizcross.QuizSettings;
import se.galvolin.davinci.connector.requests.quizcross.RequestPurchase;
import se.galvolin.davinci.connector.requests.quizcross.RequestReadCommerceDetails;
import se.galvolin.davinci.connector.requests.quizcross.RequestWallet;
import se.galvolin.quizcross.commerce.interfaces.CommerceHelperListener;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.Toolkit;

public class CommerceHelper {
    /**
     * Created on the first call to getInstance and reused after that.
     */
    private static CommerceHelper mInstance;

    private static String tag = "CommerceHelper";
    private CommerceHelperListener listener;

    /**
     * Maps server product names to store SKUs. Products missing from this map have no SKU, so
     * shouldShowStarPurchaseReached never treats them as bought through the store.
     */
    static HashMap<String, String> serverProductToSKU = new HashMap<String, String>() {{
        put("stats", "quizcross_stats");
        put("opponentstats", "quizcross_opponent_stats");
        put("avatarset1", "quizcross_profile_pictures_halloween");
    }};

    private CommerceHelper() { }

    public static CommerceHelper getInstance() {
        if (mInstance == null) {
            mInstance = new CommerceHelper();
        }
        return mInstance;
    }

    public static void readCommerceDetails(){
    	// With no user, no request is made and the cached lists keep their previous values.
    	if(DaVinci.getUser() != null){
			DaVinci.getExecutor().scheduleRequest(new RequestReadCommerceDetails(),
					new RequestCallback<CommerceDetails>() {
						@Override
						public void received(DomainRequest<CommerceDetails> request, CommerceDetails response){
							if(response != null){
								// Listing products
								if(response.getProducts() != null){
									Toolkit.Logd(tag, "xxxxx Getting commerce products from the server...");
									for(CommerceDetails.Product prod : response.getProducts()){
										Toolkit.Logd(tag, "xxxxx Product: " + prod.getName());
									}
									// Products and awards are cached separately; if the response
									// lacks either list, the earlier cached value is kept.
									DaVinci.getConnector().getSession().putCustomVar("products", response.getProducts());
								}
								// Listing awards
								if(response.getAwards() != null){
									Toolkit.Logd(tag, "xxxxx Getting awards from the server...");
									for(CommerceDetails.Award award : response.getAwards()){
										Toolkit.Logd(tag, "xxxxx Award: '" + award.getName() + "' with price amount: " + award.getAwardPrice().get(0).getAmount());
									}
									DaVinci.getConnector().getSession().putCustomVar("awards", response.getAwards());
								}
							}
						}

						@Override
						public boolean onServerException(ServerException exception){
							// On a server error, products fall back to those in the server
							// settings, while the cached awards are left as they were.
							DaVinci.getConnector().getSession().putCustomVar("products", ((QuizSettings)DaVinci.getServerSettings()).getProducts());
							return true;
						}
					});
		}
    }

    /**
     * The product is looked up by name in the cached list when this call is made.
     */
    public void buyFeatureWithStars(String product) {
        DaVinci.getExecutor().scheduleRequest(
        		new RequestPurchase(getProduct(product), Wallet.Currency.STARS),
        		new RequestCallback<User>() {
                    @Override
                    public void received(DomainRequest<User> request, User response) {
                    	// The listener field is read when the callback runs, so the listener that
                    	// is current at that moment gets the response.
                    	listener.commerceResponseReceived(request, response);
                    }
                    
                    @Override
                    public boolean onConnectorException(ConnectorException e) {
                    	listener.commerceConnectionFailed(e);
                		return false;
                    }
             });
    }

    public static void updateWallet() {
		if (DaVinci.getUser() != null) {
			DaVinci.getExecutor().scheduleRequest(new RequestWallet(Wallet.Currency.STARS),
					new RequestCallback<Wallet>() {
						@Override
						public void received(DomainRequest<Wallet> request, Wallet response) {
	                        // This callback only logs the amount it received.
	                        Toolkit.Logd(tag, "Wallet updated. Stars: " + response.getAmount());
						}
					});
		}
    }

    /**
     * True only when a wallet object is cached in the session.
     */
    public static boolean gotWallet() {
        Wallet wallet = (Wallet)DaVinci.getConnector().getSession().getCustomVar(
                "wallet"
        );

        if (wallet != null){
            return true;
        }else{
            return false;
        }

    }

    public static long getStars() {
        Wallet wallet = (Wallet)DaVinci.getConnector().getSession().getCustomVar(
                "wallet"
        );
        // Stays 0 when no wallet is cached, so the result is the same as for an empty wallet,
        // apart from the logged error.
        long amount = 0;
        if (wallet != null)
            amount = wallet.getAmount();
        else
        	Toolkit.Loge(tag, "Can't get stars! Got no wallet!");

        return amount;
    }

    public static void addStars(long amount){
        Wallet wallet = (Wallet)DaVinci.getConnector().getSession().getCustomVar(
                "wallet"
        );

        if (wallet != null){
            // Changes only the cached wallet, and only if one exists; no request goes to the
            // server.
            wallet.setAmount(wallet.getAmount() + amount);
        }
    }

    public static void removeStars(long amount){
        Wallet wallet = (Wallet)DaVinci.getConnector().getSession().getCustomVar(
                "wallet"
        );

        if (wallet != null){
            // No lower bound is applied: with 10 stars, removeStars(25) leaves -15.
            wallet.setAmount(wallet.getAmount() - amount);
        }
    }

    public static boolean gotProductList(){
        List<CommerceDetails.Product> products = (List<CommerceDetails.Product>)DaVinci.getConnector().getSession().getCustomVar(
                "products"
        );

        if (products != null) {
            return true;
        }else{
            return false;
        }
    }

    public static long getAwardAmount(Wallet.Currency currency, String awardId){
        List<CommerceDetails.Award> awards = (List<CommerceDetails.Award>)DaVinci.getConnector().getSession().getCustomVar(
                "awards"
        );
        if(awards == null) {
        	return 0;
        }

        // Several awards with the same id are scanned in turn, and the first whose prices contain
        // the currency wins; 0 means no such price was found.
        for (CommerceDetails.Award p : awards) {
            if (p.getAwardId().equals(awardId)) {
                List<CommerceDetails.Price> prices = p.getAwardPrice();
                if (prices != null){
                    for (CommerceDetails.Price price : prices) {
                        if (price.getCurrency() == currency.getId()){
                            return price.getAmount();
                        }
                    }
                }
            }
        }

        return 0;
    }

    public static long getProductPrice(Wallet.Currency currency, String name) {
        List<CommerceDetails.Product> products = (List<CommerceDetails.Product>)DaVinci.getConnector().getSession().getCustomVar(
                "products"
        );
        if(products == null) {
        	return 0;
        }
        
        Toolkit.Logd(tag, "getProductPrice for '" + name + "', a product list exists and we have the following products at it:");
        for (CommerceDetails.Product p : products) {
        	// Only QuizCross products count. For "stats" priced at 50 stars, a STARS lookup
        	// returns 50; a result of 0 can mean either a missing price or a zero price.
        	if (p.getApplicationId() == Application.QUIZCROSS.getIdentifier() && p.getName().equals(name)){
                List<CommerceDetails.Price> prices = p.getPrices();
                if (prices != null){
                    for (CommerceDetails.Price price : prices) {
                        if (price.getCurrency() == currency.getId()){
                        	Toolkit.Logd(tag, "Product:" + p.getName() + " with appId: " + p.getApplicationId() + " and its price exists and it is " + price.getAmount());
                            return price.getAmount();
                        }
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * Checks whether the first QuizCross product with the given name has a price in the given currency.
     */
    public static boolean canBuyProductWithCurrency(String name, Wallet.Currency currency){
    	boolean canBuy = false;
    	List<CommerceDetails.Product> list = (List<CommerceDetails.Product>)DaVinci.getConnector().getSession().getCustomVar(
                "products"
        );
        if(list == null) {
        	return canBuy;
        }
        for(CommerceDetails.Product prod : list) {
        	// Checks only the first product that matches both name and application; a later
        	// duplicate is never looked at, even if the first one lacks the currency.
        	if(prod.getName().equals(name) && prod.getApplicationId() == Application.QUIZCROSS.getIdentifier()){
        		for(CommerceDetails.Price p : prod.getPrices()) {
        			if(p.getCurrency() == currency.getId()){
        				canBuy = true;
        				break;
        			}
        		}
        		break;
        	}
        }
    	return canBuy;
    }
    
    public static CommerceDetails.Product getProduct(String name) {
        List<CommerceDetails.Product> products = (List<CommerceDetails.Product>)DaVinci.getConnector().getSession().getCustomVar(
                "products"
        );
        if(products == null) {
        	return null;
        }
        
        Toolkit.Logd(tag, "getProduct list exist and we have the following products:");
        // Logs each product it scans, up to and including the match.
        for (CommerceDetails.Product p : products) {
        	Toolkit.Logd(tag, "product: " + p.getName());
        	if (p.getName().equals(name) && p.getApplicationId() == Application.QUIZCROSS.getIdentifier()){
                return p;
            }
        }
        return null;
    }

    public static boolean ownsItem(String name){
    	if (DaVinci.getUser() != null) {
            for (User.Item item : DaVinci.getUser().getInventory()) {
                // An exact, case-sensitive name match against the current user's inventory;
                // returns false when there is no user.
                if (item.getName().equals(name)) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Checks if a show dialog should be shown for current stats
     * Show dialog should only be shown once for each product
     * if there exist a product that doesn't exist in the inventory but can afford it will show a dialog
     * Returns false if the user has premium, if the user was null or if the productList was null
     */
    public static boolean shouldShowStarPurchaseReached(Context c){
    	Toolkit.Logd(tag, "shouldShowStarPurchaseReached");
    	
    	boolean show = false;
    	// If user has Premium - dismiss check
    	if(Toolkit.isPremium()){
    		show = false;
    	}else{
    		if(DaVinci.getUser() != null){
		    	List<User.Item> itemList = DaVinci.getUser().getInventory();
		    	
		        List<CommerceDetails.Product> productList = (List<CommerceDetails.Product>)DaVinci.getConnector().getSession().getCustomVar(
		                "products"
		        );
		        
		        boolean productBought, textUnlockReached, alreadyHas;
		        long price;
		        if(productList != null){
		        	Toolkit.Logd(tag, "got product list");
		        	for(CommerceDetails.Product prod : productList) {
		            	String productName = prod.getName();
		            	// These are reset for each product so that values from the previous
		            	// product do not carry over.
		            	price = 0;
	            		productBought = false;
	            		textUnlockReached = false;
	            		alreadyHas = false;
		            	String storeSKU = CommerceHelper.serverProductToSKU.get(productName);
		            	if(storeSKU != null){
		            		// A persisted bought flag for the mapped SKU makes the loop skip the
		            		// product entirely.
		            		productBought = SharedSettings.getFeatureBought(c, storeSKU);
		            	}
		            	if(productBought){
		            		continue;
		            	}
		            	// Get star only price of product
		            	for(CommerceDetails.Price p : prod.getPrices()) {
		            		// When several STARS prices exist, the last one wins. With no STARS
		            		// price the value stays 0, so the affordability check below passes
		            		// whenever the balance is not negative.
		            		if(p.getCurrency() == Wallet.Currency.STARS.getId()) {
		            			price = p.getAmount();
		            		}
		            	}
		            	
		            	// If the stars are enough for the product, show the dialog unless it has been shown before or the product is already owned
		            	if(price <= CommerceHelper.getStars()){
		            		Toolkit.Logd(tag, "For product '" + productName + "' with starPrice " + price + " we DO have enough stars");
		            		// If there already is a show for this item - dont show it again
		            		textUnlockReached = SharedSettings.getFeatureUnlockReached(c, productName);
		            		if(!textUnlockReached){
			            		Toolkit.Logd(tag, "getFeatureUnlockReached: false");
			            		// Skip products that are already in the inventory
	    				       	for(User.Item item : itemList){
	    				       		// Uses the same exact name match as ownsItem.
	    				       		if(item.getName().equals(productName)){
	    				       			alreadyHas = true;
	    				       			break;
	    				       		}
	    				       	}
	    				       	if(!alreadyHas){
	    				       		// The flag is set before returning, so each product can
	    				       		// trigger the dialog at most once. The loop keeps going after
	    				       		// a hit: with 100 stars and two affordable, unflagged, unowned
	    				       		// products, one call flags both and returns true once.
	    				       		SharedSettings.setFeatureUnlockReached(c, productName);
	    				       		show = true;
	    				       	}
		            		}else{
		            			Toolkit.Logd(tag, "getFeatureUnlockReached: true");
		            		}
		            	}else{
		            		Toolkit.Logd(tag, "For product '" + productName + "' with starPrice " + price + " we DON'T have enough stars");
		            	}
		            }
		        }else{
		        	Toolkit.Logd(tag, "product list was null");
		        	show = false;
		        }
    		}else{
    			Toolkit.Logd(tag, "user was null");
    			show = false;
    		}
    	}
    	
    	return show;
    }
    
    public CommerceHelperListener getListener() {
        return listener;
    }

    /**
     * Must be set before buyFeatureWithStars delivers a response or a connector failure.
     */
    public void setListener(CommerceHelperListener listener) {
        this.listener = listener;
    }
}
