package pro.telrevel.picolink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One short test a job, through the plugin as the stand-in server enables it. */
class JobsTest extends Harness {

    @BeforeAll
    static void up() throws Exception { bootLinked(""); }

    @AfterAll
    static void down() { shutdown(); }

    @BeforeEach
    void reset() { mark(); }

    @Test
    void chatToDiscord() {
        run("join Steve");
        run("chat Steve hello there");
        JsonObject d = frame("chat", x -> has(x, "message", "hello there"));
        assertEquals("Steve", d.get("display").getAsString());
        assertTrue(d.get("avatar").getAsString().contains(d.get("uuid").getAsString()));
    }
}
