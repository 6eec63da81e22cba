package com.lorvabex.zero27apps

import org.junit.Test

class ShellJobsTest : AppTest() {

    @Test fun signInGreetsByName() {
        signIn()
        waitFor(strings.hello)
    }
}
