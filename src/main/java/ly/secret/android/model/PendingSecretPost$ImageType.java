/*
 * Lists three image sources, each holding a lowercase type name that getTypeName returns.
 */
package ly.secret.android.model;

public enum PendingSecretPost$ImageType {
  ImageTypeCamera("camera"),
  ImageTypeGallery("gallery"),
  ImageTypeSearch("search");

  String typeName;

  PendingSecretPost$ImageType(String typeNameIn){
    typeName = typeNameIn;
  }

  public String getTypeName() {
    return typeName;
  }
}
