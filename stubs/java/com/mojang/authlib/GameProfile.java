// Stand-in for Mojang's authlib GameProfile (not on Maven Central): a player's account id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
