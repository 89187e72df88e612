/*
 * Abstract hooks that SceneList and Scene call to create each scene, object and link, so
 * subclasses can return their own types.
 */
package com.evvitro.games.lib.scene;

abstract public class SceneFactory
{
    abstract public Scene sceneWithIndex(int sceneIndex, SceneList scenes);
    abstract public SceneObject sceneObjectWithTemplate(SceneObjectTemplate objectTemplate, Scene scene);
    abstract public SceneObjectLink sceneObjectLinkWithTemplate(SceneObjectLinkTemplate objectLinkTemplate, Scene scene);
}
