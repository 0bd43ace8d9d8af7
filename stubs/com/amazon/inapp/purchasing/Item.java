// Stand-in for the Amazon In-App Purchasing client, which cannot be had here: it answers unpaid.
package com.amazon.inapp.purchasing;

public final class Item {
    private final String sku;
    private final String title;
    private final String description;
    private final String price;

    public Item(String sku, String title, String description, String price) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
