/*
 * Registers three effect domains as plugin components, each a phase bound to the same compiler
 * instance and named by its phaseName.
 */
package bratarex

import scala.tools.nsc.Global
import scala.tools.nsc.plugins.{Plugin, PluginComponent}

class EffectPlugin(val global: Global) extends Plugin {
  val name = "effects"
  val description = "infers and checks the side effects of methods"

  /**
   * Each domain gets its own phase; EffectPhase relays errors to the last of them.
   */
  val components = List[PluginComponent](
    new myio.MyIODomain {
      val global: EffectPlugin.this.global.type = EffectPlugin.this.global
      val phaseName = "myio"
    },
    new simpleseio.SimpleSEIODomain {
      val global: EffectPlugin.this.global.type = EffectPlugin.this.global
      val phaseName = "simpleseio"
    },
    new simpletpio.SimpleTPIODomain {
      val global: EffectPlugin.this.global.type = EffectPlugin.this.global
      val phaseName = "simpletpio"
    })
}
