/*
 * Stand-in for Google Play services' analytics HitBuilders (play-services-analytics, v4): not
 * served at the version this code calls. Each builder collects its fields into the map that
 * Tracker.send logs.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Setters fill an ordered map under readable keys such as "type", "category" and "revenue", unlike
 * Google Analytics v4, whose builders store hit parameters under keys that begin with "&", so code
 * that reads the built map by key finds other names here.
 */
public class HitBuilders {

    public static class HitBuilder {
        protected final Map<String, String> hit = new LinkedHashMap<String, String>();

        HitBuilder(String type) {
            hit.put("type", type);
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(hit);
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("value", String.valueOf(value));
            return this;
        }
    }

    public static class TransactionBuilder extends HitBuilder {
        public TransactionBuilder() {
            super("transaction");
        }

        public TransactionBuilder setTransactionId(String transactionId) {
            hit.put("transactionId", transactionId);
            return this;
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            hit.put("affiliation", affiliation);
            return this;
        }

        public TransactionBuilder setRevenue(double revenue) {
            hit.put("revenue", String.valueOf(revenue));
            return this;
        }

        public TransactionBuilder setTax(double tax) {
            hit.put("tax", String.valueOf(tax));
            return this;
        }

        public TransactionBuilder setShipping(double shipping) {
            hit.put("shipping", String.valueOf(shipping));
            return this;
        }

        public TransactionBuilder setCurrencyCode(String currencyCode) {
            hit.put("currencyCode", currencyCode);
            return this;
        }
    }

    public static class ItemBuilder extends HitBuilder {
        public ItemBuilder() {
            super("item");
        }

        public ItemBuilder setTransactionId(String transactionId) {
            hit.put("transactionId", transactionId);
            return this;
        }

        public ItemBuilder setName(String name) {
            hit.put("name", name);
            return this;
        }

        public ItemBuilder setSku(String sku) {
            hit.put("sku", sku);
            return this;
        }

        public ItemBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public ItemBuilder setPrice(double price) {
            hit.put("price", String.valueOf(price));
            return this;
        }

        public ItemBuilder setQuantity(long quantity) {
            hit.put("quantity", String.valueOf(quantity));
            return this;
        }

        public ItemBuilder setCurrencyCode(String currencyCode) {
            hit.put("currencyCode", currencyCode);
            return this;
        }
    }
}
