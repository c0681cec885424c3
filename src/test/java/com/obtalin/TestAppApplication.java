package com.obtalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

/**
 * The host's part: Robolectric uses this in place of AppApplication (it looks for "Test" + the
 * manifest's application class). An installed app always has a signing certificate, which
 * AppApplication.checkSignature reads, and a mounted shared storage, where the app keeps its home;
 * Robolectric's package and storage have neither, so they are given here.
 * <p>
 * Robolectric only records the services an app starts or binds; this does Android's part for the
 * app's own services (the app binds only through its application): a service is created on its
 * first bind or start; a bind hands its connection the binder of the service's onBind; each start
 * the app asked for reaches onStartCommand when the host runs them ({@link #runServices}); a service
 * stopped (by itself or by stopService) and no longer bound is destroyed, and made anew by a later
 * start.
 */
public class TestAppApplication extends AppApplication {
    private final Map<ComponentName, ServiceController<? extends Service>> services =
            new LinkedHashMap<ComponentName, ServiceController<? extends Service>>();
    private final Map<ServiceConnection, Intent> bound = new HashMap<ServiceConnection, Intent>();
    /** The intents of binds, which Robolectric lists among the started services too. */
    private final List<Intent> binds = new ArrayList<Intent>();
    /** The services started and not stopped, each with the id of the last start it was handed. */
    private final Map<ComponentName, Integer> started = new HashMap<ComponentName, Integer>();
    private int startId;

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature("3082017e")};
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection connection, int flags) {
        ComponentName name = component(service);
        ServiceController<? extends Service> controller = name == null ? null
                : (flags & BIND_AUTO_CREATE) != 0 ? service(name, service) : services.get(name);
        if (controller != null) {
            IBinder binder = controller.get().onBind(service);
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(service, name, binder);
            bound.put(connection, service);
        }
        binds.add(service);
        return super.bindService(service, connection, flags);
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        super.unbindService(connection);
        Intent service = bound.remove(connection);
        ServiceController<? extends Service> controller = service == null ? null : services.get(component(service));
        if (controller != null && !isBound(component(service))) {
            controller.get().onUnbind(service);
            endUnused();
        }
    }

    /** Hands the app's services the starts and stops it asked for since the last call. */
    public void runServices() {
        for (Intent start; (start = shadowOf(this).getNextStartedService()) != null; ) {
            if (isBind(start)) continue;
            ComponentName name = component(start);
            if (name == null) continue;
            started.put(name, ++startId);
            service(name, start).withIntent(start).startCommand(0, startId);
        }
        for (Intent stop; (stop = shadowOf(this).getNextStoppedService()) != null; ) started.remove(component(stop));
        // a stop by the service itself: stopSelf(), or stopSelf(id) for the last start it was handed
        for (Map.Entry<ComponentName, ServiceController<? extends Service>> s : services.entrySet()) {
            ShadowService service = shadowOf(s.getValue().get());
            Integer last = started.get(s.getKey());
            if (service.isStoppedBySelf() && last != null && (service.getStopSelfId() == 0 && service.getStopSelfResultId() == 0
                    || service.getStopSelfId() == last || service.getStopSelfResultId() == last)) {
                started.remove(s.getKey());
            }
        }
        endUnused();
    }

    /** Destroys the services neither started nor bound any more. */
    private void endUnused() {
        for (Iterator<Map.Entry<ComponentName, ServiceController<? extends Service>>> i = services.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<ComponentName, ServiceController<? extends Service>> s = i.next();
            if (!started.containsKey(s.getKey()) && !isBound(s.getKey())) {
                i.remove();
                s.getValue().destroy();
            }
        }
    }

    /** Ends every service, as the end of the app's process does. */
    public void destroyServices() {
        List<ServiceController<? extends Service>> all = new ArrayList<ServiceController<? extends Service>>(services.values());
        services.clear();
        started.clear();
        for (ServiceController<? extends Service> controller : all) controller.destroy();
    }

    private boolean isBind(Intent intent) {
        for (Iterator<Intent> i = binds.iterator(); i.hasNext(); ) {
            if (i.next().filterEquals(intent)) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    private boolean isBound(ComponentName name) {
        for (Intent service : bound.values()) if (name.equals(component(service))) return true;
        return false;
    }

    /** The app's service the intent names, or null for one of another app. */
    private ComponentName component(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            ResolveInfo info = getPackageManager().resolveService(intent, 0);
            name = info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        return name != null && name.getPackageName().equals(getPackageName()) ? name : null;
    }

    private ServiceController<? extends Service> service(ComponentName name, Intent intent) {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + name, e);
            }
            services.put(name, controller);
        }
        return controller;
    }
}
