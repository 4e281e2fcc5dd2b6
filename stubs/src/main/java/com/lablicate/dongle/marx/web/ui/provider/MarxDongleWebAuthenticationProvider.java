package com.lablicate.dongle.marx.web.ui.provider;

import com.lablicate.dongle.marx.ui.provider.MarxDongleAuthenticationProvider;

/**
 * Stand-in for the hardware licence key provider of the web edition: it finds no dongle and always
 * refuses.
 */
public class MarxDongleWebAuthenticationProvider extends MarxDongleAuthenticationProvider {

}
