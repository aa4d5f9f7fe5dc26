/*
 * Decodes attachment descriptors and size strings. extractAttachmentInfo splits a comma-separated
 * list of '?'-separated fields into ContentValues, and computeFileSize turns a size text such as
 * "12KB" into a byte count.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class EmbeddedAttachmentUtilities {

	public static ArrayList<ContentValues> extractAttachmentInfo(
			String attachmentInfo) {
		// Null or blank input yields null rather than an empty list.
		if (attachmentInfo != null && attachmentInfo.trim().length() != 0) {
			ArrayList<ContentValues> extractedItems = new ArrayList<ContentValues>();
			// Splits by the delimiter
			String[] attachmentEntries = StringUtils.split(attachmentInfo, ',');
			for (String attachmentEntry : attachmentEntries) {
				// Check for blank entries
				if (attachmentEntry == null
						|| attachmentEntry.trim().length() == 0) {
					continue;
				}

				// Split the entry into its details by ?
				String[] attachmentDetails = StringUtils.split(attachmentEntry,
						'?');
				// if there's not details, we can't do anything so continue;
				if (attachmentDetails == null
						|| attachmentDetails.length == 0) {
					continue;
				}

				ContentValues extractedAttachment = new ContentValues();

				// Field order is id, an unused second field, name, then size; for example
				// "a1?x?report.pdf?12KB" gives Id a1, Name report.pdf and Size 12KB.
				if (attachmentDetails.length >= 1) { // ID
					extractedAttachment.put("Id",
							attachmentDetails[0]);
				}

				if (attachmentDetails.length >= 3) { // NAME
					extractedAttachment.put("Name",
							attachmentDetails[2]);
				}

				if (attachmentDetails.length >= 4) { // SIZE
					extractedAttachment.put("Size",
							attachmentDetails[3]);
				}

				extractedItems.add(extractedAttachment);
			}

			return extractedItems;
		}

		return null;
	}

	public static double computeFileSize(String attachmentSize) {
		if (attachmentSize != null) {

			double factor = 1;
			if (StringUtils.contains(attachmentSize, "KB")) {
				attachmentSize = StringUtils.remove(attachmentSize, "KB");
				factor = 1024;
			}

			// Checked after KB, so a string containing both units gets the MB factor.
			if (StringUtils.contains(attachmentSize, "MB")) {
				attachmentSize = StringUtils.remove(attachmentSize, "MB");
				factor = 1024 * 1024;
			}

			// Try Decimal Format (German based)
			try {
				// German format is tried first, so "1,5MB" parses as 1.5 and returns 1572864.
				Number number = NumberFormat.getNumberInstance(Locale.GERMAN)
						.parse(attachmentSize);
				double rawSize = number.doubleValue();

				return rawSize * factor;

			} catch (ParseException e) {
				// Try Decimal Format (US based)
				try {
					// The US format is tried only when the German parse throws.
					Number number = NumberFormat.getNumberInstance(Locale.US)
							.parse(attachmentSize);
					double rawSize = number.doubleValue();

					return rawSize * factor;
				} catch (ParseException ex) {
				}
			}
		}

		// Null or unparseable input gives 0.0.
		return 0.0;
	}

}
