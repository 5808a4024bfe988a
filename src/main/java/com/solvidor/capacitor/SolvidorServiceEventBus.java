/*
 * One process-wide instance holds four observable values: writers call a post method, and readers
 * observe a getter that exposes the value only as read-only LiveData. Since postValue delivers
 * later on the main thread, several posts made before it runs reach observers as only the last
 * one. An observer that attaches later gets just the latest value.
 */
package com.solvidor.capacitor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Carries state and actions between SolvidorPluginPlugin, SolvidorForegroundService and
 * SolvidorCallActivity. postValue hands each value to the main thread, so posts may come from any
 * thread.
 */
public class SolvidorServiceEventBus {

    /**
     * Created eagerly with the class, so getInstance needs no locking.
     */
    private static final SolvidorServiceEventBus INSTANCE = new SolvidorServiceEventBus();

    private final MutableLiveData<String> action = new MutableLiveData<>();
    private final MutableLiveData<String> status = new MutableLiveData<>();
    private final MutableLiveData<Boolean> subscriberConnected = new MutableLiveData<>();
    private final MutableLiveData<AudioRouteState> audioState = new MutableLiveData<>();

    public static class AudioRouteState {
        public final String route;
        public final String name;

        public AudioRouteState(String route, String name) {
            this.route = route;
            this.name = name;
        }
    }

    private SolvidorServiceEventBus() {}

    public static SolvidorServiceEventBus getInstance() {
        return INSTANCE;
    }

    public LiveData<String> getAction() {
        return action;
    }

    public void postAction(String value) {
        action.postValue(value);
    }

    public LiveData<String> getStatus() {
        return status;
    }

    public void postStatus(String value) {
        status.postValue(value);
    }

    public LiveData<Boolean> getSubscriberConnected() {
        return subscriberConnected;
    }

    public void postSubscriberConnected(boolean connected) {
        subscriberConnected.postValue(connected);
    }

    public LiveData<AudioRouteState> getAudioState() {
        return audioState;
    }

    /**
     * Route and name travel in one immutable object, so an observer never sees one updated without
     * the other.
     */
    public void postAudioState(String route, String name) {
        audioState.postValue(new AudioRouteState(route, name));
    }
}
