/*
 * Holds one file's title and uri, plus a display label mapped from a one-letter type code.
 */
package lions.damajectim.schedule;

class FileItem {

    String title, type, uri;

    FileItem(String t, String s, String typ) {

        title = t;
        uri = s;
        // Any code other than у, в, э or ф falls to the default label, and a null code throws.
        switch (typ) {
            case "у":
                type = "Учебник";
                break;
            case "в":
                type = "Файл Word";
                break;
            case "э":
                type = "Файл Excel";
                break;
            case "ф":
                type = "Фотография";
                break;
            default:
                type = "Неизвестный файл";
                break;
        }

    }

}
