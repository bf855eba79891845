/*
 * Public-field holder for an uploaded photo's id, photo id and photo type, all strings.
 */
package co.galveren.e2care_foodexchange.obj;

public class UploadedImage {
    public String id;
    public String photo_id;
    public String photo_type;
}
