/*
 * Derives one identifier per machine by hashing hardware identifiers read through OSHI; it is
 * computed on first use and cached for the rest of the run.
 */
package net.sytanix.auth.id;

import org.apache.commons.codec.digest.DigestUtils;

import oshi.SystemInfo;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

public class OperatingSystemHardwareInformation {

	private static String hash;

	private OperatingSystemHardwareInformation() {

	}

	/**
	 * SHA-256 of the machine's hardware identifiers, read once per run.
	 */
	public static synchronized String getHash() {

		if(hash == null) {
			HardwareAbstractionLayer hardware = new SystemInfo().getHardware();
			ComputerSystem computerSystem = hardware.getComputerSystem();
			// The parts are joined without separators in a fixed order; a null part becomes the
			// text "null".
			String identifiers = computerSystem.getManufacturer() + computerSystem.getModel() + computerSystem.getSerialNumber() + computerSystem.getHardwareUUID() + computerSystem.getBaseboard().getSerialNumber() + hardware.getProcessor().getProcessorIdentifier().getProcessorID();
			hash = DigestUtils.sha256Hex(identifiers);
		}
		return hash;
	}
}
