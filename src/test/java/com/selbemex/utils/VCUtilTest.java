package com.selbemex.utils;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VCUtilTest {

    @Test
    public void theLicenceCheckAlwaysAnswersUnauthorized() {
        List<String> answers = new ArrayList<>();
        VCUtil.checkAuthorize(RuntimeEnvironment.getApplication(), new VCUtil.AuthorizeCallBack() {
            @Override
            public void unauthorized() {
                answers.add("unauthorized");
            }

            @Override
            public void authorized() {
                answers.add("authorized");
            }
        });
        assertEquals(List.of("unauthorized"), answers);
    }
}
