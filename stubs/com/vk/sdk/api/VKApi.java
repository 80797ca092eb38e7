// Stand-in for the VK Android SDK (com.vk.sdk.api.VKApi): the method groups the app calls, each building a VKRequest.
package com.vk.sdk.api;

public class VKApi {

    public static Users users() {
        return new Users();
    }

    public static Friends friends() {
        return new Friends();
    }

    public static Groups groups() {
        return new Groups();
    }

    public static Audio audio() {
        return new Audio();
    }

    public static Polls polls() {
        return new Polls();
    }

    public static class Users {
        public VKRequest get(VKParameters params) {
            return new VKRequest("users.get", params);
        }
    }

    public static class Friends {
        public VKRequest get(VKParameters params) {
            return new VKRequest("friends.get", params);
        }
    }

    public static class Groups {
        public VKRequest get(VKParameters params) {
            return new VKRequest("groups.get", params);
        }
    }

    public static class Audio {
        public VKRequest getCount(VKParameters params) {
            return new VKRequest("audio.getCount", params);
        }

        public VKRequest add(VKParameters params) {
            return new VKRequest("audio.add", params);
        }

        public VKRequest getById(VKParameters params) {
            return new VKRequest("audio.getById", params);
        }
    }

    public static class Polls {
        public VKRequest getById(VKParameters params) {
            return new VKRequest("polls.getById", params);
        }

        public VKRequest addVote(VKParameters params) {
            return new VKRequest("polls.addVote", params);
        }
    }
}
