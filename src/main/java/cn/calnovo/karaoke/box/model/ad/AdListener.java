package cn.calnovo.karaoke.box.model.ad;

/**
 * Listener handed to MainPageDelegate.showAdView; the base delegate shows no ad, so nothing is
 * called on it.
 */
public interface AdListener {
}
