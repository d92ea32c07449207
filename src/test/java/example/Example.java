/*
 * Runs each single-item and multi-item lookup of the three clients for the ids given on the
 * command line and prints each result. It then prints whether each client's pools are configured.
 */
package example;

import com.eltevel.digservicenew.client.CommentClient;
import com.eltevel.digservicenew.client.DigBuryClient;
import com.eltevel.digservicenew.client.PtsClient;

import java.util.ArrayList;
import java.util.List;

/**
 * A caller of the three clients: Example CONFIG_ADDRESS ITEM_ID... prints one line per result.
 * The dig/bury marks are those of user "u1" with juid "j1".
 */
public class Example {

	public static void main(String[] args) {
		// All three clients read the same configuration address; with no arguments, args[0] throws
		// ArrayIndexOutOfBoundsException before anything prints.
		CommentClient comments = new CommentClient(args[0]);
		DigBuryClient digs = new DigBuryClient(args[0]);
		PtsClient pts = new PtsClient(args[0]);
		List<Integer> ids = new ArrayList<Integer>();
		// Ids start at the second argument; a non-numeric one throws NumberFormatException before
		// any lookup.
		for (int i = 1; i < args.length; i++) {
			ids.add(Integer.valueOf(args[i]));
		}
		// Each id is looked up by single calls first, then the same list goes to the multi calls,
		// so both results for an id can be compared.
		for (int id : ids) {
			System.out.println("comment count of " + id + ": " + comments.getCommentCountByItemId(id));
			System.out.println("comment time of " + id + ": " + comments.getCommentTm(id));
			System.out.println("u1/j1 dug " + id + ": " + digs.isDigItem(id, "u1", "j1"));
			System.out.println("u1/j1 buried " + id + ": " + digs.isBuryItem(id, "u1", "j1"));
			System.out.println("dig count of " + id + ": " + digs.getDigCountByItemId(id));
			System.out.println("bury count of " + id + ": " + digs.getBuryCountByItemId(id));
			System.out.println("favourite count of " + id + ": " + digs.getItemFavByItemId(id));
			System.out.println("play times of video " + id + ": " + pts.getItemPlayTimes(id));
			System.out.println("play times of playlist " + id + ": " + pts.getPlayListPlayTimes(id));
			System.out.println("play times of album " + id + ": " + pts.getAlbumPlayTimes(id));
		}
		// With no ids, the loop prints nothing and every multi call gets an empty list.
		System.out.println("comment counts: " + comments.getMultiCommentCount(ids));
		System.out.println("dig counts: " + digs.getMultiDigCount(ids));
		System.out.println("bury counts: " + digs.getMultiBuryCount(ids));
		System.out.println("play times of videos: " + pts.getMultiItemPlayTimes(ids));
		System.out.println("play times of playlists: " + pts.getMultiPlayListPlayTimes(ids));
		System.out.println("play times of albums: " + pts.getMultiAlbumPlayTimes(ids));
		System.out.println("comment pool ok: " + comments.safeCheck());
		System.out.println("dig pool ok: " + digs.safeCheck());
		System.out.println("pts pools ok: " + pts.safeCheck());
	}
}
