package com.belrelin.Adapter;

/**
 * BillingActivity declares a field of this type and calls nothing on it.
 */
public class ProductRecyclerAdapter {
}
