package se.galvolin.quizcross.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.ad.AdHandler;
import se.galvolin.host.Phone;

@RunWith(Phone.Runner.class)
public class AdsTest {

	@Test
	public void explore() throws Exception {
		Peer a = new Peer("ada"), b = new Peer("adb");
		long id = a.game(b);
		Activity main = a.launch();
		Peer.click(main, "Playing with " + b.user.getUsername());
		Activity board = Phone.follow();
		long t = System.currentTimeMillis();
		Activity after = Peer.playRound(board, 0);
		System.out.println("ROUNDTIME " + (System.currentTimeMillis() - t));
		System.out.println("AFTER1 " + after + Phone.texts(after));
		Peer.click(after, "Ad (AdMob)");
		after = Phone.follow();
		System.out.println("AFTER2 " + after + Phone.texts(after));
	}
}
