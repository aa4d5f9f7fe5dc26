/*
 * Turns a byte count into a readable size using 1024-based units, with one decimal place above the
 * bytes range.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities;

public class GeneralPurposeFormatter {

    public static String formatFilesize(double filesizeInBytes) {

        String filesize = "";

        long kilobyte = 1024;
        long megabyte = kilobyte * 1024;
        long gigabyte = megabyte * 1024;

        // Example: 500 prints "500 bytes", and 1536 is below a megabyte so it prints "1.5 KB". The
        // decimal separator follows the default locale.
        if (filesizeInBytes < (kilobyte)) {
            filesize = String.format("%d bytes", (int) (filesizeInBytes));
        } else if (filesizeInBytes < (megabyte)) {
            filesize = String.format("%.1f KB", (float) (filesizeInBytes / kilobyte));
        } else if (filesizeInBytes < (gigabyte)) {
            filesize = String.format("%.1f MB", (float) (filesizeInBytes / megabyte));
        } else {
            filesize = String.format("%.1f GB", (float) (filesizeInBytes / gigabyte));
        }
        return filesize;
    }
}
