/*
 * Request body for collecting or uncollecting songs, holding a user id, an action type and a list
 * of song entries stamped with a creation time. The list is created once in the constructor and
 * only grows, through addMusicCollect or setSerialNos.
 */
package cn.calnovo.karaoke.box.model.net.post;

import cn.calnovo.karaoke.box.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
* 歌曲收藏请求
* */
public class PostMusicCollect implements Serializable{
    /**收藏*/
    public static final int TYPE_COLLECTED=1;
    /**取消收藏*/
    public static final int TYPE_UNCOLLECTED=2;
    /**
     * Kept apart from type and set by neither constructor, so it stays TYPE_COLLECTED unless
     * setFavoriteType is called.
     */
    private int favoriteType=TYPE_COLLECTED;
    /**收藏类型，1:收藏  2：取消收藏*/
    private int type;
    /**歌曲唯一标识*/
    private List<MusicCollect> serialNos;
    /**用户id*/
    private String userUuid;

    public PostMusicCollect(){
        // Defaults to collecting, with an empty user id.
        this(TYPE_COLLECTED,"");
    }

    public PostMusicCollect(int type,String userUuid){
        this.type=type;
        this.userUuid=userUuid;
        this.serialNos=new ArrayList<>();
    }

    public void addMusicCollect(MusicCollect collect){
        serialNos.add(collect);
    }

    public int getFavoriteType() {
        return favoriteType;
    }

    public List<MusicCollect> getSerialNos() {
        return serialNos;
    }

    public int getType() {
        return type;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setFavoriteType(int favoriteType) {
        this.favoriteType = favoriteType;
    }

    public void setSerialNos(List<MusicCollect> serialNos) {
        // Appends to the existing list rather than replacing it; a null argument leaves the list
        // unchanged.
        if(serialNos!=null){
            this.serialNos.addAll(serialNos);
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public static class MusicCollect{
        public long createTime;
        public String favoriteNo;

        public MusicCollect(String favoriteNo) {
            // Stamps the entry with the current time from TimeUtils when it is built.
            this(favoriteNo,TimeUtils.getInstance().getCurrentTime());
        }

        public MusicCollect(String favoriteNo,long createTime) {
            this.favoriteNo = favoriteNo;
            this.createTime = createTime;
        }

    }
}
