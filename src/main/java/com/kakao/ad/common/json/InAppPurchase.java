/*
 * Purchase params; in the tests, 1500000 store micros arrive as total_price 1.5.
 */
package com.kakao.ad.common.json;

import java.util.Currency;
import java.util.List;

public class InAppPurchase extends Event {
    public Integer total_quantity;
    public Double total_price;
    public Currency currency;
    public List<Product> products;
}
