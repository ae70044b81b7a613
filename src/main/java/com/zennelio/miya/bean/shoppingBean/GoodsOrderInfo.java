/*
 * Order-preview holder; Deliver nests one delivery option. The price types are mixed: totalprice
 * is a double, while comprice, commicount and each Deliver price are strings.
 */
package com.zennelio.miya.bean.shoppingBean;

import java.util.ArrayList;

/**
 * Order preview: address, commodities, prices and delivery.
 */
public class GoodsOrderInfo {

	public Address address;

	public ArrayList<Goods> commodities;

	public String comprice;

	public double totalprice;

	public String commicount;

	public Deliver deliver;

	public int enter;

	public String groupid;

	public String reason;

	public static class Deliver {

		public String id;

		public String name;

		public String value;

		public String price;
	}
}
