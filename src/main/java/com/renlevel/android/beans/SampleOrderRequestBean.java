/*
 * Object tree for a free sample order request: a wrapper carries an affiliate number, a customer
 * contact record and a list of line items, each naming a product, quantity, image and unit price.
 * The one static factory fills every part of the tree with fixed values and three items, so it
 * needs no input.
 */
package com.renlevel.android.beans;

import java.util.ArrayList;

public class SampleOrderRequestBean {

    /**
     * Single entry point for the request; it is null until the wrapper is created, as the factory
     * does first.
     */
    public SampleOrderRequestBeanWrapper freeSampleOrder;

    public static class SampleOrderRequestBeanWrapper {
        public int affiliate;
        public SampleOrderRequestBeanCustomer customer;
        public ArrayList<SampleOrderRequestBeanItem> items;
    }

    /**
     * Address and contact fields are kept as plain strings with no checks, so postal code and
     * phone keep any text given.
     */
    public static class SampleOrderRequestBeanCustomer {
        public String firstName;
        public String lastName;
        public String address1;
        public String address2;
        public String city;
        public String state;
        public String postalcode;
        public String phone;
        public String email;
    }

    public static class SampleOrderRequestBeanItem {
        public int productId;
        public int quantity;
        public int imageId;
        public double unitPrice;
    }

    //$>>>> VERY Static test code for test the RQ and RS
    public static SampleOrderRequestBean createStaticBean() {

        final SampleOrderRequestBean bean = new SampleOrderRequestBean();
        // API details
        bean.freeSampleOrder = new SampleOrderRequestBeanWrapper();
        bean.freeSampleOrder.affiliate = 204;
        // <<<< STATIC DATA

        bean.freeSampleOrder.customer = new SampleOrderRequestBeanCustomer();
        bean.freeSampleOrder.customer.firstName = "Jane";
        bean.freeSampleOrder.customer.lastName = "Doe";
        bean.freeSampleOrder.customer.address1 = "1 Example Rd";
        bean.freeSampleOrder.customer.address2 = "Unit 1";
        bean.freeSampleOrder.customer.city = "Springfield";
        bean.freeSampleOrder.customer.state = "TX";
        bean.freeSampleOrder.customer.postalcode = "00000";
        bean.freeSampleOrder.customer.phone = "555-010-0000";
        bean.freeSampleOrder.customer.email = "jane.doe@mail.example";

        // ADD Items to the order
        bean.freeSampleOrder.items = new ArrayList<SampleOrderRequestBeanItem>();
        // Three passes give three items for one product whose image ids are 21060, 21061 and
        // 21062.
        for (int i = 0; i < 3; i++) {
            final SampleOrderRequestBeanItem item = new SampleOrderRequestBeanItem();
            item.productId = 8521;
            item.imageId = 21060 + i;
            item.quantity = 1;
            // Each item has quantity 1 and a unit price of zero.
            item.unitPrice = 0;
            bean.freeSampleOrder.items.add(item);
        }

        return bean;
    }

}
