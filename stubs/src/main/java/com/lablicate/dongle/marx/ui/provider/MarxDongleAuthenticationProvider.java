package com.lablicate.dongle.marx.ui.provider;

import net.sytanix.auth.IAuthenticationProvider;
import net.sytanix.auth.IUserAccount;
import net.sytanix.auth.exceptions.AuthenticationFailedException;

/**
 * Stand-in for the hardware licence key provider: it finds no dongle and always refuses.
 */
public class MarxDongleAuthenticationProvider implements IAuthenticationProvider {

	@Override
	public String getID() {

		return "MarxDongle";
	}

	public boolean isValid() {

		return false;
	}

	@Override
	public IUserAccount authenticate() throws AuthenticationFailedException {

		throw new AuthenticationFailedException("No dongle found.");
	}
}
