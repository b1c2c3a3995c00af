/*
 * Request body that marks or unmarks songs as disliked, carrying their numbers, an action code
 * (DEFAULT, DISLIKE or DISLIKE_CANCEL) and a type.
 */
package cn.calnovo.karaoke.box.model.net.post;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
* 音乐不喜欢接口
* */
public class PostMusicDislike implements Serializable{
    public static final int DEFAULT=0;
    public static final int DISLIKE=1;
    public static final int DISLIKE_CANCEL=2;
    /**不喜欢 类型*/
    private int type;
    /**歌曲id*/
    private List<String> unlikeNos=new ArrayList<>();
    /**操作类型 0：默认 1: 不喜欢 2：取消不喜欢*/
    private int action;

    public PostMusicDislike(int action){
        this.unlikeNos=new ArrayList<>();
        this.action=action;
        // Type is fixed at 1 here whatever the action; only setType changes it.
        this.type=1;
    }

    public void addDislike(String songNo){
        unlikeNos.add(songNo);
    }

    public int getAction() {
        return action;
    }

    public int getType() {
        return type;
    }

    public List<String> getUnlikeNos() {
        return unlikeNos;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnlikeNos(List<String> songNos) {
        // Swaps in the caller's list itself, so later addDislike calls write into that list.
        this.unlikeNos = songNos;
    }
}
