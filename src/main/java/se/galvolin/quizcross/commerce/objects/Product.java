package se.galvolin.quizcross.commerce.objects;

/**
 * A store product in the list an inventory query hands to IapInventoryListener. IAP reports
 * success with no list, so no caller reads a product's members.
 */
public class Product {
}
