/*
 * Plain Gson-mapped record with three string fields filled from the JSON keys Id, ThumbnailUrl and
 * ImageUrl.
 */
package ly.secret.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One image search result: a thumbnail for the grid and the full image for the background.
 */
public class Image {
  @SerializedName("Id")
  public String id;
  @SerializedName("ThumbnailUrl")
  public String thumbnailUrl;
  @SerializedName("ImageUrl")
  public String imageUrl;
}
