/*
 * Builds the wishlist request tree: a wrapper with an affiliate number, a customer given by email
 * and login, and items stating product, width, height, quantity, mount, room, price, type, user
 * image and colour image id. Three static factories fill it: createWishListBean converts one local
 * item with fixed customer values, createBeanFrom converts each selected local item for a given
 * customer, and createStaticBean returns two fixed items. Both converting factories turn feet and
 * inch strings into decimal feet; unknown JSON properties are ignored at every level.
 */
package com.renlevel.android.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WishlistRequestBean {

    public WishListRequestBeanWrapper wishlist;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WishListRequestBeanWrapper {
        public int affiliate;
        public WishlistRequestBeanCustomer customer;
        public ArrayList<WishlistRequestBeanItem> items;

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WishlistRequestBeanCustomer {
        public String email;
        public String login;

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WishlistRequestBeanItem {
        public int productId;
        public double width;
        public double height;
        public int quantity;
        public String mount;
        public String room;
        public double price;
        public int type;
        public String userimage;
        public int colorImageId;

    }

    // Builds a request from the first wishlist item only; quantity is not used
    public static WishlistRequestBean createWishListBean(final ArrayList<WishlistBeanItem> wishlistBeanItems, final int quantity) {
        final WishlistRequestBean bean = new WishlistRequestBean();

        bean.wishlist = new WishListRequestBeanWrapper();
        bean.wishlist.affiliate = 204;

        // Customer
        bean.wishlist.customer = new WishlistRequestBeanCustomer();
        bean.wishlist.customer.email = "user2@mail.example";
        bean.wishlist.customer.login = "whateveryouwant";

        // Items
        bean.wishlist.items = new ArrayList<WishlistRequestBean.WishlistRequestBeanItem>();

        // An empty list throws IndexOutOfBoundsException; items after the first are never read.
        final WishlistBeanItem wItem = wishlistBeanItems.get(0);
        final WishlistRequestBeanItem rItem = new WishlistRequestBeanItem();
        rItem.productId = wItem.productDao.id;
        // Feet plus inches over twelve, as createBeanFrom; non-numeric text throws
        // NumberFormatException.
        rItem.height = Double.parseDouble(wItem.hieghtFeet) + Double.parseDouble(wItem.hieghtInches) / 12;
        // For example widthFeet "3" and widthInches "9" give 3 + 9 / 12 = 3.75.
        rItem.width = Double.parseDouble(wItem.widthFeet) + Double.parseDouble(wItem.widthInches) / 12;
        // Quantity is set to 1 whatever the item holds; mount, room, type and user image are fixed
        // values too.
        rItem.quantity = 1;
        rItem.mount = "Inside";
        rItem.room = "Bath1";
        rItem.price = wItem.price;
        rItem.type = 1;
        rItem.userimage = "";
        // currentColor is used as a position in imagesIds and the id found there is sent; a
        // position past the end throws IndexOutOfBoundsException.
        rItem.colorImageId = wItem.productDao.imagesIds.get(wItem.currentColor).intValue();

        bean.wishlist.items.add(rItem);

        return bean;
    }

    /**
     * Only items whose isSelected is true become request items, in list order; with none selected,
     * or an empty list, the items list is present but empty.
     */
    public static WishlistRequestBean createBeanFrom(final String email, final String login, final ArrayList<WishlistBeanItem> items) {
        final WishlistRequestBean bean = new WishlistRequestBean();
        // API details
        bean.wishlist = new WishListRequestBeanWrapper();
        bean.wishlist.affiliate = 204;
        // Customer
        bean.wishlist.customer = new WishlistRequestBeanCustomer();
        bean.wishlist.customer.email = email;
        bean.wishlist.customer.login = login;

        // Items
        bean.wishlist.items = new ArrayList<WishlistRequestBean.WishlistRequestBeanItem>();

        for (final WishlistBeanItem wItem : items) {
            if (wItem.isSelected) {
                final WishlistRequestBeanItem rItem = new WishlistRequestBeanItem();
                // productDao must be set on each selected item; this read is outside the try
                // below, so a null productDao throws.
                rItem.productId = wItem.productDao.id;
                // These defaults remain when the dimension text cannot be parsed.
                rItem.height = 36.25;
                rItem.width = 44.875;
                // Try to set the values if possible
                try {
                    // Height is parsed first: if it fails, width is never tried and both keep
                    // their defaults; if only width fails, the parsed height stays. Null text
                    // throws NullPointerException, which the catch also absorbs, as it does
                    // NumberFormatException.
                    rItem.height = (Double.parseDouble(wItem.hieghtFeet) + Double.parseDouble(wItem.hieghtInches) / 12);
                    rItem.width = (Double.parseDouble(wItem.widthFeet) + Double.parseDouble(wItem.widthInches) / 12);
                } catch (Exception e) {
                    // Do Nothing
                }
                // Unlike createWishListBean, quantity, room and colour come from the local item
                // here.
                rItem.quantity = wItem.quantity;
                rItem.mount = "Inside";
                rItem.room = wItem.roomName;
                rItem.price = wItem.price;
                rItem.type = 1;
                rItem.userimage = "";
                // currentColor is sent as is, not looked up in imagesIds.
                rItem.colorImageId = wItem.currentColor;

                // add the item
                bean.wishlist.items.add(rItem);

            }
        }

        return bean;
    }

    //$>>>> VERY Static test code for test the RQ and RS
    public static WishlistRequestBean createStaticBean() {
        final WishlistRequestBean bean = new WishlistRequestBean();

        bean.wishlist = new WishListRequestBeanWrapper();
        bean.wishlist.affiliate = 204;
        // <<<< STATIC DATA

        // Customer
        bean.wishlist.customer = new WishlistRequestBeanCustomer();
        bean.wishlist.customer.email = "user1@mail.example";
        bean.wishlist.customer.login = "whateveryouwant1";

        // Items
        bean.wishlist.items = new ArrayList<WishlistRequestBean.WishlistRequestBeanItem>();

        // 1
        WishlistRequestBeanItem item = new WishlistRequestBeanItem();
        // Both fixed items match in every field but colorImageId, 21060 here and 21061 in the
        // second.
        item.productId = 8521;
        item.height = 36.25;
        item.width = 44.875;
        item.quantity = 1;
        item.mount = "Inside";
        item.room = "Bath1";
        item.price = 64.99;
        item.type = 1;
        item.userimage = "";
        item.colorImageId = 21060;

        // add the item first Item
        bean.wishlist.items.add(item);

        // Second STATIC item
        item = new WishlistRequestBeanItem();
        item.productId = 8521;
        item.height = 36.25;
        item.width = 44.875;
        item.quantity = 1;
        item.mount = "Inside";
        item.room = "Bath1";
        item.price = 64.99;
        item.type = 1;
        item.userimage = "";
        item.colorImageId = 21061;

        bean.wishlist.items.add(item);

        return bean;
    }

}
