// Stand-in for the server's client library: the server's users, groups and access tokens.
package io.toro.integrate.core.access;

import java.util.concurrent.CompletableFuture;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

public interface AccessControlApi {
	Page<User> getUsers(Pageable pageable);

	/** Completes with null when there is no such user. */
	CompletableFuture<User> getUserByUsernameAsync(String username);

	/** Adds a user from a User.toPayload() payload. */
	CompletableFuture<User> saveUserAsync(Object payload);

	CompletableFuture<User> updateUserAsync(String username, Object payload);

	CompletableFuture<Void> deleteByUsernameAsync(String username);

	CompletableFuture<Void> enableUserAsync(String username);

	CompletableFuture<Void> changeUserPasswordAsync(String username, PasswordChangePayload payload);

	Page<Group> getGroups(Pageable pageable);

	/** Completes with null when there is no such group. */
	CompletableFuture<Group> getGroupAsync(String name);

	CompletableFuture<Group> createGroupAsync(String name);

	CompletableFuture<Void> deleteGroupAsync(String name);

	CompletableFuture<AccessToken> getUserTokenAsync(String username);

	AccessToken getUserToken(String username);

	CompletableFuture<AccessToken> generateAccessTokenAsync(String username);
}
