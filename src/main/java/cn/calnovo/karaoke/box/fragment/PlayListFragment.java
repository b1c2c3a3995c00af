package cn.calnovo.karaoke.box.fragment;

/**
 * The ordered-songs page (page code 0004, the home "ordered" button): the "my songs" page opened
 * on its first panel, the queue.
 */
public class PlayListFragment extends AliMineMusicsFragment {
}
