/*
 * Exposes an AppContext as an ApplicationComponent, keeping the given reference in a final field.
 */
package app.ecg.sync;

import component.ApplicationComponent;

public class ServiceComponent implements ApplicationComponent {

    public final AppContext context;

    public ServiceComponent(AppContext context) {
        this.context = context;
    }

}
