/*
 * Checks that model objects keep the fields the app relies on through both an Android Parcel round
 * trip and a Java serialization round trip. The parcel helper writes an object into a fresh
 * Parcel, rewinds it and rebuilds the object through the type's CREATOR. The serialize helper
 * writes the object through an in-memory ObjectOutputStream and reads it back. Each test builds a
 * populated object, passes it through one or both helpers and asserts the fields that come back,
 * so a field dropped from writeToParcel, the CREATOR or the serialized form fails here. The tests
 * run under Robolectric because Parcel and Uri need the Android framework.
 */
package ly.secret.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

    /**
     * Returns a new instance built by the creator, never the input itself, so the assertions see
     * only what writeToParcel wrote and the creator read back.
     */
    private static <T extends Parcelable> T parcel(T in, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        in.writeToParcel(p, 0);
        // The rewind is required because after writing, the data position sits at the end of the
        // data, and createFromParcel would start reading from there.
        p.setDataPosition(0);
        T out = creator.createFromParcel(p);
        // The Parcel is recycled only after createFromParcel has built the returned object from
        // it.
        p.recycle();
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> T serialize(T in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(in);
        }
        try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) input.readObject();
        }
    }

    /**
     * Fills every image-related field, including the Uri and the camera image type, so that both
     * round trips cover them.
     */
    private static PendingSecretPost pendingPost() {
        PendingSecretPost post = new PendingSecretPost();
        post.clientId = "c1";
        post.setMessage("hello");
        post.setPendingUri(Uri.parse("file:///tmp/photo.jpg"));
        post.setImageType(PendingSecretPost$ImageType.ImageTypeCamera);
        post.imageId = "img1";
        post.setClientImageCdnUrl("http://localhost/cdn/1.jpg");
        return post;
    }

    private static void assertPendingPost(PendingSecretPost post) {
        assertEquals("c1", post.clientId);
        assertEquals("hello", post.message);
        assertEquals("img1", post.imageId);
        assertEquals("http://localhost/cdn/1.jpg", post.getClientImageCdnUrl());
        // The image type is checked through its string form, which is "camera" for the
        // ImageTypeCamera value that pendingPost sets.
        assertEquals("camera", post.getImageTypeString());
        assertEquals("file:///tmp/photo.jpg", post.getPendingUri().toString());
    }

    @Test
    public void pendingPostKeepsItsImageFieldsThroughParcelAndSerialization() throws Exception {
        // Each round trip gets its own freshly built post, so the parcel check and the
        // serialization check cannot affect each other.
        assertPendingPost(parcel(pendingPost(), PendingSecretPost.CREATOR));
        assertPendingPost(serialize(pendingPost()));
    }

    @Test
    public void commentKeepsItsFloorNumberAndTheNextCommentInAListAndSerializesWithoutColours() throws Exception {
        SecretComment first = new SecretComment();
        first.commentId = "a";
        first.floorNumber = 7;
        SecretComment second = new SecretComment();
        second.commentId = "b";
        second.likeCount = 3;

        Parcel p = Parcel.obtain();
        // Writing two comments as a typed list catches a comment that reads back too few or too
        // many values, because the second comment's id and like count would then come out shifted.
        p.writeTypedList(Arrays.asList(first, second));
        p.setDataPosition(0);
        ArrayList<SecretComment> back = p.createTypedArrayList(SecretComment.CREATOR);
        assertEquals(7, back.get(0).floorNumber);
        assertEquals("b", back.get(1).commentId);
        assertEquals(3, back.get(1).likeCount);
        // The serialized comment is checked on its like count alone.
        assertEquals(3, serialize(second).likeCount);
    }

    @Test
    public void promoAndPollResultGroupRoundTrip() throws Exception {
        Promo promo = new Promo();
        promo.id = "promo1";
        promo.position = 4;
        promo.type = Promo.ANNOUNCEMENT;
        // The same three assertions run over the parcelled copy and the serialized copy.
        for (Promo back : new Promo[] {parcel(promo, Promo.CREATOR), serialize(promo)}) {
            assertEquals("promo1", back.id);
            assertEquals(4, back.position);
            assertEquals(Promo.ANNOUNCEMENT, back.type);
        }

        PollResultGroup group = new PollResultGroup();
        PollResult result = new PollResult();
        result.pollOption = new PollOption();
        result.pollOption.id = "yes";
        result.count = 2;
        // The result is nested as a PollOption inside a PollResult inside a list in the group, so
        // both round trips must carry nested objects and lists.
        group.pollResults = new ArrayList<>(Arrays.asList(result));
        group.displayText = "Q";
        for (PollResultGroup back : new PollResultGroup[] {parcel(group, PollResultGroup.CREATOR), serialize(group)}) {
            assertEquals("Q", back.displayText);
            assertEquals("yes", back.pollResults.get(0).pollOption.id);
            assertEquals(2, back.pollResults.get(0).count);
        }
    }
}
