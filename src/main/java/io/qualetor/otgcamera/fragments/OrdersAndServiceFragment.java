/*
 * A WebFragment whose title and URL come from the orders-and-service string resources.
 */
package io.qualetor.otgcamera.fragments;

import io.qualetor.otgcamera.R;

public class OrdersAndServiceFragment extends WebFragment {

    @Override
    protected void setUrlParameters() {
        setParameters(getString(R.string.web_orders_and_service_title), getString(R.string.web_orders_and_service_url), null);
    }
}
