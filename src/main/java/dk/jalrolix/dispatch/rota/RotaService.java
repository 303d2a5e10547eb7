/*
 * Same contract as Rota under a second name, adding no members.
 */
package dk.jalrolix.dispatch.rota;

public interface RotaService extends Rota
{

}
