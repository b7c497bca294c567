/*
 * Holds GroupEntity, a group id paired with its fetched info.
 */
package cn.jpush.im.android.tasks;

public final class GetGroupInfoListTaskMng {

    private GetGroupInfoListTaskMng() {
    }

    public static class GroupEntity {
        public final long groupId;
        /**
         * Mutable so GetGroupInfoListTask can fill it in after the entity is created with null.
         */
        public String info;

        public GroupEntity(long groupId, String info) {
            this.groupId = groupId;
            this.info = info;
        }
    }
}
