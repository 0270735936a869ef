/*
 * One item of InAppPurchase.products; PurchaseTest expects the store's title as name.
 */
package com.kakao.ad.common.json;

public class Product extends Node {
    public String name;
    public Integer quantity;
    public Double price;
}
