/*
 * Supplies the Users Type that UserUpdateTask hands to Gson; subclassing TypeToken lets getType()
 * report the type argument Users.
 */
package com.zennelio.miya.service2;

import com.google.gson.reflect.TypeToken;
import com.zennelio.miya.bean.Users;

final class UsersTypeToken extends TypeToken<Users>
{
    final UserUpdateTask owner;

    UsersTypeToken(UserUpdateTask paramUserUpdateTask)
    {
        super();
        this.owner = paramUserUpdateTask;
    }
}
