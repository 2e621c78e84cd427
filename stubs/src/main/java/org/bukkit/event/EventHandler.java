// Stand-in for Paper's server API: marks a listener method taking one event.
package org.bukkit.event;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    // True skips the method for a cancelled event.
    boolean ignoreCancelled() default false;
}
