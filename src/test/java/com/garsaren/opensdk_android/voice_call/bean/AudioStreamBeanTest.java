/*
 * Checks the static helpers on AudioStreamBeanKt. They sort a stream message as a user or AI
 * message by its type and role, and they pick out the message's text.
 */
package com.garsaren.opensdk_android.voice_call.bean;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AudioStreamBeanTest {
    @Test
    public void classifiesMessagesAndFindsTheirText() {
        // The "audio" entry comes first and carries "no", yet the expected text is "hello". So
        // getMessageText must skip contents that are not of type "text" rather than take the first
        // one.
        StreamDataBean user = new StreamDataBean("message", RoleType.USER.getValue(), Arrays.asList(
            new StreamDataBean.ContentBean("audio", new StreamDataBean.TextBean("no")),
            new StreamDataBean.ContentBean("text", new StreamDataBean.TextBean("hello"))));
        // A null content list must make getMessageText answer null instead of failing.
        StreamDataBean ai = new StreamDataBean("message", RoleType.AI.getValue(), null);
        // A user role alone is not enough: with type "event" the message must not count as a user
        // message.
        StreamDataBean event = new StreamDataBean("event", RoleType.USER.getValue(), null);

        assertTrue(AudioStreamBeanKt.isUserMessage(user));
        assertFalse(AudioStreamBeanKt.isAiMessage(user));
        assertTrue(AudioStreamBeanKt.isAiMessage(ai));
        assertFalse(AudioStreamBeanKt.isUserMessage(event));
        assertEquals("hello", AudioStreamBeanKt.getMessageText(user));
        assertNull(AudioStreamBeanKt.getMessageText(ai));
    }
}
